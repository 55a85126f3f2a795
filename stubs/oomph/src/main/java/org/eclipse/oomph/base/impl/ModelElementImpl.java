// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.base.impl;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;
import org.eclipse.oomph.base.BasePackage;
import org.eclipse.oomph.base.ModelElement;

/**
 * Base of every model object. All features of the stand-in's own classes are kept in EMF's
 * dynamic settings (so this class counts no static features); generated subclasses handle their
 * own features in their eGet/eSet/... first and pass the rest up to here.
 */
public abstract class ModelElementImpl extends MinimalEObjectImpl.Container implements ModelElement {
	protected ModelElementImpl() {
	}

	@Override
	protected EClass eStaticClass() {
		return BasePackage.eINSTANCE.getModelElement();
	}

	@Override
	protected int eStaticFeatureCount() {
		return 0;
	}

	/**
	 * A feature of a generated subclass is reached through the subclass's eGet/eSet, not through
	 * the dynamic settings.
	 */
	@Override
	public EStructuralFeature.Setting eSetting(EStructuralFeature feature) {
		if (feature.getEContainingClass().getEPackage() instanceof ModelPackageImpl) {
			return super.eSetting(feature);
		}

		if (feature.isMany()) {
			return (EStructuralFeature.Setting)eGet(feature, false);
		}

		EObject owner = this;
		return new EStructuralFeature.Setting() {
			public EObject getEObject() {
				return owner;
			}

			public EStructuralFeature getEStructuralFeature() {
				return feature;
			}

			public Object get(boolean resolve) {
				return eGet(feature, resolve);
			}

			public void set(Object newValue) {
				eSet(feature, newValue);
			}

			public boolean isSet() {
				return eIsSet(feature);
			}

			public void unset() {
				eUnset(feature);
			}
		};
	}
}
