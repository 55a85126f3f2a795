package de.ixveza.eclipse.launcher.oomph.core.index.impl;

import de.ixveza.eclipse.launcher.oomph.core.index.DescriptionCategory;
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
import org.eclipse.emf.ecore.util.InternalEList;
import org.eclipse.oomph.base.impl.ModelElementImpl;

/**
 * <!-- begin-user-doc --> An implementation of the model object '
 * <em><b>Profile Description</b></em>'. <!-- end-user-doc -->
 * <p>
 * The following features are implemented:
 * <ul>
 * <li>{@link de.ixveza.eclipse.launcher.oomph.core.index.impl.ProfileDescriptionImpl#getSummary
 * <em>Summary</em>}</li>
 * <li>{@link de.ixveza.eclipse.launcher.oomph.core.index.impl.ProfileDescriptionImpl#getCategories
 * <em>Categories</em>}</li>
 * </ul>
 * </p>
 *
 * @generated
 */
public class ProfileDescriptionImpl extends ModelElementImpl implements ProfileDescription {

	/**
	 * The default value of the '{@link #getSummary() <em>Summary</em>}'
	 * attribute. <!-- begin-user-doc --> <!-- end-user-doc -->
	 *
	 * @see #getSummary()
	 * @generated
	 * @ordered
	 */
	protected static final String SUMMARY_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getSummary() <em>Summary</em>}'
	 * attribute. <!-- begin-user-doc --> <!-- end-user-doc -->
	 *
	 * @see #getSummary()
	 * @generated
	 * @ordered
	 */
	protected String summary = SUMMARY_EDEFAULT;

	/**
	 * The cached value of the '{@link #getCategories() <em>Categories</em>}'
	 * containment reference list. <!-- begin-user-doc --> <!-- end-user-doc -->
	 *
	 * @see #getCategories()
	 * @generated
	 * @ordered
	 */
	protected EList<DescriptionCategory> categories;

	/**
	 * The offset of the first (inherited) feature.
	 */
	// BEGIN_GENERATED_CODE
	private static final int EOFFSET_CORRECTION = ProfilesIndexPackage.Literals.PROFILE_DESCRIPTION
			.getFeatureID(ProfilesIndexPackage.Literals.PROFILE_DESCRIPTION__SUMMARY) - ProfilesIndexPackage.PROFILE_DESCRIPTION__SUMMARY;
	private static final int EOFFSET_CORRECTION_CATEGORIES_OPPOSITE = ProfilesIndexPackage.Literals.DESCRIPTION_CATEGORY
			.getFeatureID(ProfilesIndexPackage.Literals.DESCRIPTION_CATEGORY__PROFILE_DESCRIPTION) - ProfilesIndexPackage.DESCRIPTION_CATEGORY__PROFILE_DESCRIPTION;
	// END_GENERATED_CODE

	protected ProfileDescriptionImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return ProfilesIndexPackage.Literals.PROFILE_DESCRIPTION;
	}

	@Override
	public String getSummary() {
		return summary;
	}

	@Override
	public void setSummary(String newSummary) {
		String oldSummary = summary;
		summary = newSummary;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, ProfilesIndexPackage.PROFILE_DESCRIPTION__SUMMARY
					+ EOFFSET_CORRECTION, oldSummary, summary));
	}

	@Override
	public EList<DescriptionCategory> getCategories() {
		if (categories == null) {
			categories = new EObjectContainmentWithInverseEList<DescriptionCategory>(
					DescriptionCategory.class, this,
					ProfilesIndexPackage.PROFILE_DESCRIPTION__CATEGORIES + EOFFSET_CORRECTION,
					ProfilesIndexPackage.DESCRIPTION_CATEGORY__PROFILE_DESCRIPTION + EOFFSET_CORRECTION_CATEGORIES_OPPOSITE);
		}
		return categories;
	}

	/**
	 * <!-- begin-user-doc --> The first category whose id equals the given one,
	 * or null. <!-- end-user-doc -->
	 *
	 * @generated NOT
	 */
	@Override
	public DescriptionCategory getCategory(String id) {
		for (DescriptionCategory category : getCategories()) {
			if (id == null ? category.getId() == null : id.equals(category.getId()))
				return category;
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public NotificationChain eInverseAdd(InternalEObject otherEnd,
			int featureID, NotificationChain msgs) {
		switch (featureID - EOFFSET_CORRECTION) {
		case ProfilesIndexPackage.PROFILE_DESCRIPTION__CATEGORIES:
			return ((InternalEList<InternalEObject>) (InternalEList<?>) getCategories())
					.basicAdd(otherEnd, msgs);
		default:
			return super.eInverseAdd(otherEnd, featureID, msgs);
		}
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd,
			int featureID, NotificationChain msgs) {
		switch (featureID - EOFFSET_CORRECTION) {
		case ProfilesIndexPackage.PROFILE_DESCRIPTION__CATEGORIES:
			return ((InternalEList<?>) getCategories()).basicRemove(otherEnd,
					msgs);
		default:
			return super.eInverseRemove(otherEnd, featureID, msgs);
		}
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
		case ProfilesIndexPackage.PROFILE_DESCRIPTION__SUMMARY:
			return getSummary();
		case ProfilesIndexPackage.PROFILE_DESCRIPTION__CATEGORIES:
			return getCategories();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID - EOFFSET_CORRECTION) {
		case ProfilesIndexPackage.PROFILE_DESCRIPTION__SUMMARY:
			setSummary((String) newValue);
			return;
		case ProfilesIndexPackage.PROFILE_DESCRIPTION__CATEGORIES:
			getCategories().clear();
			getCategories().addAll(
					(Collection<? extends DescriptionCategory>) newValue);
			return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID - EOFFSET_CORRECTION) {
		case ProfilesIndexPackage.PROFILE_DESCRIPTION__SUMMARY:
			setSummary(SUMMARY_EDEFAULT);
			return;
		case ProfilesIndexPackage.PROFILE_DESCRIPTION__CATEGORIES:
			getCategories().clear();
			return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID - EOFFSET_CORRECTION) {
		case ProfilesIndexPackage.PROFILE_DESCRIPTION__SUMMARY:
			return SUMMARY_EDEFAULT == null ? summary != null
					: !SUMMARY_EDEFAULT.equals(summary);
		case ProfilesIndexPackage.PROFILE_DESCRIPTION__CATEGORIES:
			return categories != null && !categories.isEmpty();
		}
		return super.eIsSet(featureID);
	}

	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class<?> baseClass) {
		if (baseClass == ProfileDescription.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
			case ProfilesIndexPackage.PROFILE_DESCRIPTION__SUMMARY:
				return ProfilesIndexPackage.PROFILE_DESCRIPTION__SUMMARY + EOFFSET_CORRECTION;
			case ProfilesIndexPackage.PROFILE_DESCRIPTION__CATEGORIES:
				return ProfilesIndexPackage.PROFILE_DESCRIPTION__CATEGORIES + EOFFSET_CORRECTION;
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
		result.append(" (summary: "); //$NON-NLS-1$
		result.append(summary);
		result.append(')');
		return result.toString();
	}

} // ProfileDescriptionImpl
