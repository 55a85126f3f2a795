package de.ixveza.eclipse.launcher.oomph.core.index.impl;

import de.ixveza.eclipse.launcher.oomph.core.index.DescriptionAttribute;
import de.ixveza.eclipse.launcher.oomph.core.index.DescriptionCategory;
import de.ixveza.eclipse.launcher.oomph.core.index.DescriptionElement;
import de.ixveza.eclipse.launcher.oomph.core.index.ProfilesIndexFactory;
import de.ixveza.eclipse.launcher.oomph.core.index.ProfilesIndexPackage;

import java.util.Collection;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.InternalEList;
import org.eclipse.oomph.base.ModelElement;
import org.eclipse.oomph.base.impl.ModelElementImpl;

/**
 * <!-- begin-user-doc --> An implementation of the model object '
 * <em><b>Description Element</b></em>'. <!-- end-user-doc -->
 * <p>
 * The following features are implemented:
 * <ul>
 * <li>{@link de.ixveza.eclipse.launcher.oomph.core.index.impl.DescriptionElementImpl#getDescribes
 * <em>Describes</em>}</li>
 * <li>{@link de.ixveza.eclipse.launcher.oomph.core.index.impl.DescriptionElementImpl#getCategory
 * <em>Category</em>}</li>
 * <li>{@link de.ixveza.eclipse.launcher.oomph.core.index.impl.DescriptionElementImpl#getAttributes
 * <em>Attributes</em>}</li>
 * </ul>
 * </p>
 *
 * @generated
 */
public class DescriptionElementImpl extends ModelElementImpl implements DescriptionElement {

	/**
	 * The cached value of the '{@link #getDescribes() <em>Describes</em>}'
	 * reference. <!-- begin-user-doc --> <!-- end-user-doc -->
	 *
	 * @see #getDescribes()
	 * @generated
	 * @ordered
	 */
	protected ModelElement describes;

	/**
	 * The cached value of the '{@link #getAttributes() <em>Attributes</em>}'
	 * containment reference list. <!-- begin-user-doc --> <!-- end-user-doc -->
	 *
	 * @see #getAttributes()
	 * @generated
	 * @ordered
	 */
	protected EList<DescriptionAttribute> attributes;

	/**
	 * The offset of the first (inherited) feature.
	 */
	// BEGIN_GENERATED_CODE
	private static final int EOFFSET_CORRECTION = ProfilesIndexPackage.Literals.DESCRIPTION_ELEMENT
			.getFeatureID(ProfilesIndexPackage.Literals.DESCRIPTION_ELEMENT__DESCRIBES) - ProfilesIndexPackage.DESCRIPTION_ELEMENT__DESCRIBES;
	private static final int EOFFSET_CORRECTION_CATEGORY_OPPOSITE = ProfilesIndexPackage.Literals.DESCRIPTION_CATEGORY
			.getFeatureID(ProfilesIndexPackage.Literals.DESCRIPTION_CATEGORY__DESCRIPTION_ELEMENTS) - ProfilesIndexPackage.DESCRIPTION_CATEGORY__DESCRIPTION_ELEMENTS;
	// END_GENERATED_CODE

	protected DescriptionElementImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return ProfilesIndexPackage.Literals.DESCRIPTION_ELEMENT;
	}

	@Override
	public ModelElement getDescribes() {
		if (describes != null && describes.eIsProxy()) {
			InternalEObject oldDescribes = (InternalEObject) describes;
			describes = (ModelElement) eResolveProxy(oldDescribes);
			if (describes != oldDescribes) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, ProfilesIndexPackage.DESCRIPTION_ELEMENT__DESCRIBES
							+ EOFFSET_CORRECTION, oldDescribes, describes));
			}
		}
		return describes;
	}

	public ModelElement basicGetDescribes() {
		return describes;
	}

	@Override
	public void setDescribes(ModelElement newDescribes) {
		ModelElement oldDescribes = describes;
		describes = newDescribes;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, ProfilesIndexPackage.DESCRIPTION_ELEMENT__DESCRIBES
					+ EOFFSET_CORRECTION, oldDescribes, describes));
	}

	@Override
	public DescriptionCategory getCategory() {
		if (eContainerFeatureID() != (ProfilesIndexPackage.DESCRIPTION_ELEMENT__CATEGORY + EOFFSET_CORRECTION))
			return null;
		return (DescriptionCategory) eInternalContainer();
	}

	public NotificationChain basicSetCategory(DescriptionCategory newCategory,
			NotificationChain msgs) {
		msgs = eBasicSetContainer((InternalEObject) newCategory,
				ProfilesIndexPackage.DESCRIPTION_ELEMENT__CATEGORY + EOFFSET_CORRECTION, msgs);
		return msgs;
	}

	@Override
	public void setCategory(DescriptionCategory newCategory) {
		if (newCategory != eInternalContainer()
				|| (eContainerFeatureID() != (ProfilesIndexPackage.DESCRIPTION_ELEMENT__CATEGORY + EOFFSET_CORRECTION) && newCategory != null)) {
			if (EcoreUtil.isAncestor(this, newCategory))
				throw new IllegalArgumentException(
						"Recursive containment not allowed for " + toString()); //$NON-NLS-1$
			NotificationChain msgs = null;
			if (eInternalContainer() != null)
				msgs = eBasicRemoveFromContainer(msgs);
			if (newCategory != null)
				msgs = ((InternalEObject) newCategory).eInverseAdd(this,
						ProfilesIndexPackage.DESCRIPTION_CATEGORY__DESCRIPTION_ELEMENTS + EOFFSET_CORRECTION_CATEGORY_OPPOSITE,
						DescriptionCategory.class, msgs);
			msgs = basicSetCategory(newCategory, msgs);
			if (msgs != null)
				msgs.dispatch();
		} else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, ProfilesIndexPackage.DESCRIPTION_ELEMENT__CATEGORY
					+ EOFFSET_CORRECTION, newCategory, newCategory));
	}

	@Override
	public EList<DescriptionAttribute> getAttributes() {
		if (attributes == null) {
			attributes = new EObjectContainmentEList<DescriptionAttribute>(
					DescriptionAttribute.class, this, ProfilesIndexPackage.DESCRIPTION_ELEMENT__ATTRIBUTES + EOFFSET_CORRECTION);
		}
		return attributes;
	}

	/**
	 * <!-- begin-user-doc --> The first attribute with the given key, or null.
	 * <!-- end-user-doc -->
	 *
	 * @generated NOT
	 */
	@Override
	public DescriptionAttribute getAttribute(String key) {
		for (DescriptionAttribute attribute : getAttributes()) {
			if (key == null ? attribute.getKey() == null : key.equals(attribute.getKey()))
				return attribute;
		}
		return null;
	}

	/**
	 * <!-- begin-user-doc --> The value of the attribute with the given key, or
	 * null if there is none. <!-- end-user-doc -->
	 *
	 * @generated NOT
	 */
	@Override
	public String getAttributeValue(String key) {
		DescriptionAttribute attribute = getAttribute(key);
		return attribute == null ? null : attribute.getValue();
	}

	/**
	 * <!-- begin-user-doc --> Sets the value of the attribute with the given
	 * key, adding the attribute first if there is none. <!-- end-user-doc -->
	 *
	 * @generated NOT
	 */
	@Override
	public void setAttributeValue(String key, String value) {
		DescriptionAttribute attribute = getAttribute(key);
		if (attribute == null) {
			attribute = ProfilesIndexFactory.eINSTANCE.createDescriptionAttribute();
			attribute.setKey(key);
			getAttributes().add(attribute);
		}
		attribute.setValue(value);
	}

	@Override
	public NotificationChain eInverseAdd(InternalEObject otherEnd,
			int featureID, NotificationChain msgs) {
		switch (featureID - EOFFSET_CORRECTION) {
		case ProfilesIndexPackage.DESCRIPTION_ELEMENT__CATEGORY:
			if (eInternalContainer() != null)
				msgs = eBasicRemoveFromContainer(msgs);
			return basicSetCategory((DescriptionCategory) otherEnd, msgs);
		default:
			return super.eInverseAdd(otherEnd, featureID, msgs);
		}
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd,
			int featureID, NotificationChain msgs) {
		switch (featureID - EOFFSET_CORRECTION) {
		case ProfilesIndexPackage.DESCRIPTION_ELEMENT__CATEGORY:
			return basicSetCategory(null, msgs);
		case ProfilesIndexPackage.DESCRIPTION_ELEMENT__ATTRIBUTES:
			return ((InternalEList<?>) getAttributes()).basicRemove(otherEnd,
					msgs);
		default:
			return super.eInverseRemove(otherEnd, featureID, msgs);
		}
	}

	@Override
	public NotificationChain eBasicRemoveFromContainerFeature(
			NotificationChain msgs) {
		switch (eContainerFeatureID() - EOFFSET_CORRECTION) {
		case ProfilesIndexPackage.DESCRIPTION_ELEMENT__CATEGORY:
			return eInternalContainer().eInverseRemove(this,
					ProfilesIndexPackage.DESCRIPTION_CATEGORY__DESCRIPTION_ELEMENTS + EOFFSET_CORRECTION_CATEGORY_OPPOSITE,
					DescriptionCategory.class, msgs);
		default:
			return super.eBasicRemoveFromContainerFeature(msgs);
		}
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
		case ProfilesIndexPackage.DESCRIPTION_ELEMENT__DESCRIBES:
			if (resolve)
				return getDescribes();
			return basicGetDescribes();
		case ProfilesIndexPackage.DESCRIPTION_ELEMENT__CATEGORY:
			return getCategory();
		case ProfilesIndexPackage.DESCRIPTION_ELEMENT__ATTRIBUTES:
			return getAttributes();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID - EOFFSET_CORRECTION) {
		case ProfilesIndexPackage.DESCRIPTION_ELEMENT__DESCRIBES:
			setDescribes((ModelElement) newValue);
			return;
		case ProfilesIndexPackage.DESCRIPTION_ELEMENT__CATEGORY:
			setCategory((DescriptionCategory) newValue);
			return;
		case ProfilesIndexPackage.DESCRIPTION_ELEMENT__ATTRIBUTES:
			getAttributes().clear();
			getAttributes().addAll(
					(Collection<? extends DescriptionAttribute>) newValue);
			return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID - EOFFSET_CORRECTION) {
		case ProfilesIndexPackage.DESCRIPTION_ELEMENT__DESCRIBES:
			setDescribes((ModelElement) null);
			return;
		case ProfilesIndexPackage.DESCRIPTION_ELEMENT__CATEGORY:
			setCategory((DescriptionCategory) null);
			return;
		case ProfilesIndexPackage.DESCRIPTION_ELEMENT__ATTRIBUTES:
			getAttributes().clear();
			return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID - EOFFSET_CORRECTION) {
		case ProfilesIndexPackage.DESCRIPTION_ELEMENT__DESCRIBES:
			return describes != null;
		case ProfilesIndexPackage.DESCRIPTION_ELEMENT__CATEGORY:
			return getCategory() != null;
		case ProfilesIndexPackage.DESCRIPTION_ELEMENT__ATTRIBUTES:
			return attributes != null && !attributes.isEmpty();
		}
		return super.eIsSet(featureID);
	}

	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class<?> baseClass) {
		if (baseClass == DescriptionElement.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
			case ProfilesIndexPackage.DESCRIPTION_ELEMENT__DESCRIBES:
				return ProfilesIndexPackage.DESCRIPTION_ELEMENT__DESCRIBES + EOFFSET_CORRECTION;
			case ProfilesIndexPackage.DESCRIPTION_ELEMENT__CATEGORY:
				return ProfilesIndexPackage.DESCRIPTION_ELEMENT__CATEGORY + EOFFSET_CORRECTION;
			case ProfilesIndexPackage.DESCRIPTION_ELEMENT__ATTRIBUTES:
				return ProfilesIndexPackage.DESCRIPTION_ELEMENT__ATTRIBUTES + EOFFSET_CORRECTION;
			default:
				return -1;
			}
		}
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}

} // DescriptionElementImpl
