/*
 * Holds one module entry of a server as an EMF model object: a few string fields and a map of
 * extra properties. Like the other server classes, each accessor finds its feature by name on
 * eClass() and reads or writes it reflectively, so the names must match the SERVER_MODULE features
 * in ProfilesWSTPackage.
 */
package de.ixveza.eclipse.launcher.oomph.tasks.wst.impl;

import de.ixveza.eclipse.launcher.oomph.tasks.wst.ProfilesWSTPackage;
import de.ixveza.eclipse.launcher.oomph.tasks.wst.ServerModule;

import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.oomph.base.impl.ModelElementImpl;

/**
 * <!-- begin-user-doc --> An implementation of the model object '<em><b>ServerModule</b></em>'. Its features use
 * reflective feature delegation: they are kept in EMF's dynamic settings. <!-- end-user-doc -->
 */
public class ServerModuleImpl extends ModelElementImpl implements ServerModule {
	protected ServerModuleImpl() {
		super();
	}

	/**
	 * This EClass is what the name lookups run against, unless another class was set on the
	 * instance.
	 */
	@Override
	protected EClass eStaticClass() {
		return ProfilesWSTPackage.Literals.SERVER_MODULE;
	}

	@Override
	public String getId() {
		return (String) eGet(eClass().getEStructuralFeature("id"), true);
	}

	@Override
	public void setId(String newValue) {
		eSet(eClass().getEStructuralFeature("id"), newValue);
	}

	@Override
	public String getModuleId() {
		return (String) eGet(eClass().getEStructuralFeature("moduleId"), true);
	}

	@Override
	public void setModuleId(String newValue) {
		eSet(eClass().getEStructuralFeature("moduleId"), newValue);
	}

	@Override
	public String getType() {
		return (String) eGet(eClass().getEStructuralFeature("type"), true);
	}

	@Override
	public void setType(String newValue) {
		eSet(eClass().getEStructuralFeature("type"), newValue);
	}

	@SuppressWarnings("unchecked")
	@Override
	public EMap<String, Object> getProperties() {
		// Unchecked because eGet returns Object; whatever the model declares for properties is
		// what comes back.
		return (EMap<String, Object>) eGet(eClass().getEStructuralFeature("properties"), true);
	}
} //ServerModuleImpl
