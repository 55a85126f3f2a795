package de.ixveza.eclipse.launcher.oomph.core.index.impl;

import de.ixveza.eclipse.launcher.oomph.core.index.DescriptionCategory;
import de.ixveza.eclipse.launcher.oomph.core.index.DescriptionElement;
import de.ixveza.eclipse.launcher.oomph.core.index.ProfileDescription;
import de.ixveza.eclipse.launcher.oomph.core.index.ProfilesIndexPackage;

import java.util.Collection;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentWithInverseEList;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.InternalEList;
import org.eclipse.oomph.base.impl.ModelElementImpl;

/**
 * <!-- begin-user-doc --> An implementation of the model object '
 * <em><b>Description Category</b></em>'. <!-- end-user-doc -->
 * <p>
 * The following features are implemented:
 * <ul>
 * <li>{@link de.ixveza.eclipse.launcher.oomph.core.index.impl.DescriptionCategoryImpl#getName
 * <em>Name</em>}</li>
 * <li>{@link de.ixveza.eclipse.launcher.oomph.core.index.impl.DescriptionCategoryImpl#getProfileDescription
 * <em>Profile Description</em>}</li>
 * <li>{@link de.ixveza.eclipse.launcher.oomph.core.index.impl.DescriptionCategoryImpl#getDescriptionElements
 * <em>Description Elements</em>}</li>
 * <li>{@link de.ixveza.eclipse.launcher.oomph.core.index.impl.DescriptionCategoryImpl#getId
 * <em>Id</em>}</li>
 * </ul>
 * </p>
 *
 * @generated
 */
public class DescriptionCategoryImpl extends ModelElementImpl implements DescriptionCategory {

	/**
	 * The default value of the '{@link #getName() <em>Name</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 *
	 * @see #getName()
	 * @generated
	 * @ordered
	 */
	protected static final String NAME_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getName() <em>Name</em>}' attribute. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 *
	 * @see #getName()
	 * @generated
	 * @ordered
	 */
	protected String name = NAME_EDEFAULT;

	/**
	 * The cached value of the '{@link #getDescriptionElements()
	 * <em>Description Elements</em>}' containment reference list.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 *
	 * @see #getDescriptionElements()
	 * @generated
	 * @ordered
	 */
	protected EList<DescriptionElement> descriptionElements;

	/**
	 * The default value of the '{@link #getId() <em>Id</em>}' attribute. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 *
	 * @see #getId()
	 * @generated
	 * @ordered
	 */
	protected static final String ID_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getId() <em>Id</em>}' attribute. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 *
	 * @see #getId()
	 * @generated
	 * @ordered
	 */
	protected String id = ID_EDEFAULT;

	/**
	 * The offset of the first (inherited) feature.
	 */
	// BEGIN_GENERATED_CODE
	private static final int EOFFSET_CORRECTION = ProfilesIndexPackage.Literals.DESCRIPTION_CATEGORY
			.getFeatureID(ProfilesIndexPackage.Literals.DESCRIPTION_CATEGORY__NAME) - ProfilesIndexPackage.DESCRIPTION_CATEGORY__NAME;
	private static final int EOFFSET_CORRECTION_PROFILE_DESCRIPTION_OPPOSITE = ProfilesIndexPackage.Literals.PROFILE_DESCRIPTION
			.getFeatureID(ProfilesIndexPackage.Literals.PROFILE_DESCRIPTION__CATEGORIES) - ProfilesIndexPackage.PROFILE_DESCRIPTION__CATEGORIES;
	private static final int EOFFSET_CORRECTION_DESCRIPTION_ELEMENTS_OPPOSITE = ProfilesIndexPackage.Literals.DESCRIPTION_ELEMENT
			.getFeatureID(ProfilesIndexPackage.Literals.DESCRIPTION_ELEMENT__CATEGORY) - ProfilesIndexPackage.DESCRIPTION_ELEMENT__CATEGORY;
	// END_GENERATED_CODE

	protected DescriptionCategoryImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return ProfilesIndexPackage.Literals.DESCRIPTION_CATEGORY;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String newName) {
		String oldName = name;
		name = newName;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, ProfilesIndexPackage.DESCRIPTION_CATEGORY__NAME
					+ EOFFSET_CORRECTION, oldName, name));
	}

	@Override
	public ProfileDescription getProfileDescription() {
		if (eContainerFeatureID() != (ProfilesIndexPackage.DESCRIPTION_CATEGORY__PROFILE_DESCRIPTION + EOFFSET_CORRECTION))
			return null;
		return (ProfileDescription) eInternalContainer();
	}

	public NotificationChain basicSetProfileDescription(
			ProfileDescription newProfileDescription, NotificationChain msgs) {
		msgs = eBasicSetContainer(
				(InternalEObject) newProfileDescription,
				ProfilesIndexPackage.DESCRIPTION_CATEGORY__PROFILE_DESCRIPTION + EOFFSET_CORRECTION, msgs);
		return msgs;
	}

	@Override
	public void setProfileDescription(ProfileDescription newProfileDescription) {
		if (newProfileDescription != eInternalContainer()
				|| (eContainerFeatureID() != (ProfilesIndexPackage.DESCRIPTION_CATEGORY__PROFILE_DESCRIPTION + EOFFSET_CORRECTION) && newProfileDescription != null)) {
			if (EcoreUtil.isAncestor(this, newProfileDescription))
				throw new IllegalArgumentException(
						"Recursive containment not allowed for " + toString()); //$NON-NLS-1$
			NotificationChain msgs = null;
			if (eInternalContainer() != null)
				msgs = eBasicRemoveFromContainer(msgs);
			if (newProfileDescription != null)
				msgs = ((InternalEObject) newProfileDescription)
						.eInverseAdd(
								this,
								ProfilesIndexPackage.PROFILE_DESCRIPTION__CATEGORIES
										+ EOFFSET_CORRECTION_PROFILE_DESCRIPTION_OPPOSITE,
								ProfileDescription.class, msgs);
			msgs = basicSetProfileDescription(newProfileDescription, msgs);
			if (msgs != null)
				msgs.dispatch();
		} else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, ProfilesIndexPackage.DESCRIPTION_CATEGORY__PROFILE_DESCRIPTION
					+ EOFFSET_CORRECTION, newProfileDescription,
					newProfileDescription));
	}

	@Override
	public EList<DescriptionElement> getDescriptionElements() {
		if (descriptionElements == null) {
			descriptionElements = new EObjectContainmentWithInverseEList<DescriptionElement>(
					DescriptionElement.class, this,
					ProfilesIndexPackage.DESCRIPTION_CATEGORY__DESCRIPTION_ELEMENTS + EOFFSET_CORRECTION,
					ProfilesIndexPackage.DESCRIPTION_ELEMENT__CATEGORY
							+ EOFFSET_CORRECTION_DESCRIPTION_ELEMENTS_OPPOSITE);
		}
		return descriptionElements;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String newId) {
		String oldId = id;
		id = newId;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, ProfilesIndexPackage.DESCRIPTION_CATEGORY__ID
					+ EOFFSET_CORRECTION, oldId, id));
	}

	@Override
	public NotificationChain eInverseAdd(InternalEObject otherEnd,
			int featureID, NotificationChain msgs) {
		switch (featureID - EOFFSET_CORRECTION) {
		case ProfilesIndexPackage.DESCRIPTION_CATEGORY__PROFILE_DESCRIPTION:
			if (eInternalContainer() != null)
				msgs = eBasicRemoveFromContainer(msgs);
			return basicSetProfileDescription(
					(ProfileDescription) otherEnd, msgs);
		case ProfilesIndexPackage.DESCRIPTION_CATEGORY__DESCRIPTION_ELEMENTS:
			return ((InternalEList<InternalEObject>) (InternalEList<?>) getDescriptionElements())
					.basicAdd(otherEnd, msgs);
		default:
			return super.eInverseAdd(otherEnd, featureID, msgs);
		}
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd,
			int featureID, NotificationChain msgs) {
		switch (featureID - EOFFSET_CORRECTION) {
		case ProfilesIndexPackage.DESCRIPTION_CATEGORY__PROFILE_DESCRIPTION:
			return basicSetProfileDescription(null, msgs);
		case ProfilesIndexPackage.DESCRIPTION_CATEGORY__DESCRIPTION_ELEMENTS:
			return ((InternalEList<?>) getDescriptionElements())
					.basicRemove(otherEnd, msgs);
		default:
			return super.eInverseRemove(otherEnd, featureID, msgs);
		}
	}

	@Override
	public NotificationChain eBasicRemoveFromContainerFeature(
			NotificationChain msgs) {
		switch (eContainerFeatureID() - EOFFSET_CORRECTION) {
		case ProfilesIndexPackage.DESCRIPTION_CATEGORY__PROFILE_DESCRIPTION:
			return eInternalContainer()
					.eInverseRemove(
							this,
							ProfilesIndexPackage.PROFILE_DESCRIPTION__CATEGORIES
									+ EOFFSET_CORRECTION_PROFILE_DESCRIPTION_OPPOSITE,
							ProfileDescription.class, msgs);
		default:
			return super.eBasicRemoveFromContainerFeature(msgs);
		}
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
		case ProfilesIndexPackage.DESCRIPTION_CATEGORY__NAME:
			return getName();
		case ProfilesIndexPackage.DESCRIPTION_CATEGORY__PROFILE_DESCRIPTION:
			return getProfileDescription();
		case ProfilesIndexPackage.DESCRIPTION_CATEGORY__DESCRIPTION_ELEMENTS:
			return getDescriptionElements();
		case ProfilesIndexPackage.DESCRIPTION_CATEGORY__ID:
			return getId();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID - EOFFSET_CORRECTION) {
		case ProfilesIndexPackage.DESCRIPTION_CATEGORY__NAME:
			setName((String) newValue);
			return;
		case ProfilesIndexPackage.DESCRIPTION_CATEGORY__PROFILE_DESCRIPTION:
			setProfileDescription((ProfileDescription) newValue);
			return;
		case ProfilesIndexPackage.DESCRIPTION_CATEGORY__DESCRIPTION_ELEMENTS:
			getDescriptionElements().clear();
			getDescriptionElements().addAll(
					(Collection<? extends DescriptionElement>) newValue);
			return;
		case ProfilesIndexPackage.DESCRIPTION_CATEGORY__ID:
			setId((String) newValue);
			return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID - EOFFSET_CORRECTION) {
		case ProfilesIndexPackage.DESCRIPTION_CATEGORY__NAME:
			setName(NAME_EDEFAULT);
			return;
		case ProfilesIndexPackage.DESCRIPTION_CATEGORY__PROFILE_DESCRIPTION:
			setProfileDescription((ProfileDescription) null);
			return;
		case ProfilesIndexPackage.DESCRIPTION_CATEGORY__DESCRIPTION_ELEMENTS:
			getDescriptionElements().clear();
			return;
		case ProfilesIndexPackage.DESCRIPTION_CATEGORY__ID:
			setId(ID_EDEFAULT);
			return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID - EOFFSET_CORRECTION) {
		case ProfilesIndexPackage.DESCRIPTION_CATEGORY__NAME:
			return NAME_EDEFAULT == null ? name != null : !NAME_EDEFAULT
					.equals(name);
		case ProfilesIndexPackage.DESCRIPTION_CATEGORY__PROFILE_DESCRIPTION:
			return getProfileDescription() != null;
		case ProfilesIndexPackage.DESCRIPTION_CATEGORY__DESCRIPTION_ELEMENTS:
			return descriptionElements != null && !descriptionElements.isEmpty();
		case ProfilesIndexPackage.DESCRIPTION_CATEGORY__ID:
			return ID_EDEFAULT == null ? id != null : !ID_EDEFAULT.equals(id);
		}
		return super.eIsSet(featureID);
	}

	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class<?> baseClass) {
		if (baseClass == DescriptionCategory.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
			case ProfilesIndexPackage.DESCRIPTION_CATEGORY__NAME:
				return ProfilesIndexPackage.DESCRIPTION_CATEGORY__NAME + EOFFSET_CORRECTION;
			case ProfilesIndexPackage.DESCRIPTION_CATEGORY__PROFILE_DESCRIPTION:
				return ProfilesIndexPackage.DESCRIPTION_CATEGORY__PROFILE_DESCRIPTION + EOFFSET_CORRECTION;
			case ProfilesIndexPackage.DESCRIPTION_CATEGORY__DESCRIPTION_ELEMENTS:
				return ProfilesIndexPackage.DESCRIPTION_CATEGORY__DESCRIPTION_ELEMENTS + EOFFSET_CORRECTION;
			case ProfilesIndexPackage.DESCRIPTION_CATEGORY__ID:
				return ProfilesIndexPackage.DESCRIPTION_CATEGORY__ID + EOFFSET_CORRECTION;
			default:
				return -1;
			}
		}
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}

	@Override
	public String toString() {
		if (eIsProxy())
			return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (name: "); //$NON-NLS-1$
		result.append(name);
		result.append(", id: "); //$NON-NLS-1$
		result.append(id);
		result.append(')');
		return result.toString();
	}

} // DescriptionCategoryImpl
