package de.ixveza.eclipse.launcher.oomph.tasks.impl;

import de.ixveza.eclipse.launcher.oomph.tasks.ProfilesTasksPackage;
import de.ixveza.eclipse.launcher.oomph.tasks.TeamProjectReference;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.oomph.base.impl.ModelElementImpl;

/**
 * <!-- begin-user-doc --> An implementation of the model object '<em><b>Team Project Reference</b></em>': a team
 * provider ID and the provider's project reference string. <!-- end-user-doc -->
 * @generated
 */
public class TeamProjectReferenceImpl extends ModelElementImpl implements TeamProjectReference {
	protected static final String PROVIDER_EDEFAULT = null;

	protected String provider = PROVIDER_EDEFAULT;

	protected static final String REFERENCE_EDEFAULT = null;

	protected String reference = REFERENCE_EDEFAULT;

	/**
	 * Offset between the runtime feature ID and the static feature ID of the provider.
	 * 
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = ProfilesTasksPackage.Literals.TEAM_PROJECT_REFERENCE
			.getFeatureID(ProfilesTasksPackage.Literals.TEAM_PROJECT_REFERENCE__PROVIDER)
			- ProfilesTasksPackage.TEAM_PROJECT_REFERENCE__PROVIDER;

	protected TeamProjectReferenceImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return ProfilesTasksPackage.Literals.TEAM_PROJECT_REFERENCE;
	}

	@Override
	public String getProvider() {
		return provider;
	}

	@Override
	public void setProvider(String newProvider) {
		String oldProvider = provider;
		provider = newProvider;
		if (eNotificationRequired()) {
			eNotify(new ENotificationImpl(this, Notification.SET, ProfilesTasksPackage.TEAM_PROJECT_REFERENCE__PROVIDER + EOFFSET_CORRECTION,
					oldProvider, provider));
		}
	}

	@Override
	public String getReference() {
		return reference;
	}

	@Override
	public void setReference(String newReference) {
		String oldReference = reference;
		reference = newReference;
		if (eNotificationRequired()) {
			eNotify(new ENotificationImpl(this, Notification.SET, ProfilesTasksPackage.TEAM_PROJECT_REFERENCE__REFERENCE + EOFFSET_CORRECTION,
					oldReference, reference));
		}
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
		case ProfilesTasksPackage.TEAM_PROJECT_REFERENCE__PROVIDER:
			return getProvider();
		case ProfilesTasksPackage.TEAM_PROJECT_REFERENCE__REFERENCE:
			return getReference();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID - EOFFSET_CORRECTION) {
		case ProfilesTasksPackage.TEAM_PROJECT_REFERENCE__PROVIDER:
			setProvider((String) newValue);
			return;
		case ProfilesTasksPackage.TEAM_PROJECT_REFERENCE__REFERENCE:
			setReference((String) newValue);
			return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID - EOFFSET_CORRECTION) {
		case ProfilesTasksPackage.TEAM_PROJECT_REFERENCE__PROVIDER:
			setProvider(PROVIDER_EDEFAULT);
			return;
		case ProfilesTasksPackage.TEAM_PROJECT_REFERENCE__REFERENCE:
			setReference(REFERENCE_EDEFAULT);
			return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID - EOFFSET_CORRECTION) {
		case ProfilesTasksPackage.TEAM_PROJECT_REFERENCE__PROVIDER:
			return PROVIDER_EDEFAULT == null ? provider != null : !PROVIDER_EDEFAULT.equals(provider);
		case ProfilesTasksPackage.TEAM_PROJECT_REFERENCE__REFERENCE:
			return REFERENCE_EDEFAULT == null ? reference != null : !REFERENCE_EDEFAULT.equals(reference);
		}
		return super.eIsSet(featureID);
	}

	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class<?> baseClass) {
		if (baseClass == TeamProjectReference.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
			case ProfilesTasksPackage.TEAM_PROJECT_REFERENCE__PROVIDER:
				return ProfilesTasksPackage.TEAM_PROJECT_REFERENCE__PROVIDER + EOFFSET_CORRECTION;
			case ProfilesTasksPackage.TEAM_PROJECT_REFERENCE__REFERENCE:
				return ProfilesTasksPackage.TEAM_PROJECT_REFERENCE__REFERENCE + EOFFSET_CORRECTION;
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

		StringBuilder result = new StringBuilder(super.toString());
		result.append(" (provider: ");
		result.append(provider);
		result.append(", reference: ");
		result.append(reference);
		result.append(')');
		return result.toString();
	}

}
