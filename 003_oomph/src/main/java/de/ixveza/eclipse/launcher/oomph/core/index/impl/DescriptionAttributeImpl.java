package de.ixveza.eclipse.launcher.oomph.core.index.impl;

import de.ixveza.eclipse.launcher.oomph.core.index.DescriptionAttribute;
import de.ixveza.eclipse.launcher.oomph.core.index.ProfilesIndexPackage;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.oomph.base.impl.ModelElementImpl;

/**
 * <!-- begin-user-doc --> An implementation of the model object '
 * <em><b>Description Attribute</b></em>'. <!-- end-user-doc -->
 * <p>
 * The following features are implemented:
 * <ul>
 * <li>{@link de.ixveza.eclipse.launcher.oomph.core.index.impl.DescriptionAttributeImpl#getKey
 * <em>Key</em>}</li>
 * <li>{@link de.ixveza.eclipse.launcher.oomph.core.index.impl.DescriptionAttributeImpl#getValue
 * <em>Value</em>}</li>
 * </ul>
 * </p>
 *
 * @generated
 */
public class DescriptionAttributeImpl extends ModelElementImpl implements DescriptionAttribute {

	/**
	 * The default value of the '{@link #getKey() <em>Key</em>}' attribute. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 *
	 * @see #getKey()
	 * @generated
	 * @ordered
	 */
	protected static final String KEY_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getKey() <em>Key</em>}' attribute. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 *
	 * @see #getKey()
	 * @generated
	 * @ordered
	 */
	protected String key = KEY_EDEFAULT;

	/**
	 * The default value of the '{@link #getValue() <em>Value</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 *
	 * @see #getValue()
	 * @generated
	 * @ordered
	 */
	protected static final String VALUE_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getValue() <em>Value</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 *
	 * @see #getValue()
	 * @generated
	 * @ordered
	 */
	protected String value = VALUE_EDEFAULT;

	/**
	 * The offset of the first (inherited) feature.
	 */
	// BEGIN_GENERATED_CODE
	private static final int EOFFSET_CORRECTION = ProfilesIndexPackage.Literals.DESCRIPTION_ATTRIBUTE
			.getFeatureID(ProfilesIndexPackage.Literals.DESCRIPTION_ATTRIBUTE__KEY) - ProfilesIndexPackage.DESCRIPTION_ATTRIBUTE__KEY;
	// END_GENERATED_CODE

	protected DescriptionAttributeImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return ProfilesIndexPackage.Literals.DESCRIPTION_ATTRIBUTE;
	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public void setKey(String newKey) {
		String oldKey = key;
		key = newKey;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, ProfilesIndexPackage.DESCRIPTION_ATTRIBUTE__KEY
					+ EOFFSET_CORRECTION, oldKey, key));
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public void setValue(String newValue) {
		String oldValue = value;
		value = newValue;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, ProfilesIndexPackage.DESCRIPTION_ATTRIBUTE__VALUE
					+ EOFFSET_CORRECTION, oldValue, value));
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
		case ProfilesIndexPackage.DESCRIPTION_ATTRIBUTE__KEY:
			return getKey();
		case ProfilesIndexPackage.DESCRIPTION_ATTRIBUTE__VALUE:
			return getValue();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID - EOFFSET_CORRECTION) {
		case ProfilesIndexPackage.DESCRIPTION_ATTRIBUTE__KEY:
			setKey((String) newValue);
			return;
		case ProfilesIndexPackage.DESCRIPTION_ATTRIBUTE__VALUE:
			setValue((String) newValue);
			return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID - EOFFSET_CORRECTION) {
		case ProfilesIndexPackage.DESCRIPTION_ATTRIBUTE__KEY:
			setKey(KEY_EDEFAULT);
			return;
		case ProfilesIndexPackage.DESCRIPTION_ATTRIBUTE__VALUE:
			setValue(VALUE_EDEFAULT);
			return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID - EOFFSET_CORRECTION) {
		case ProfilesIndexPackage.DESCRIPTION_ATTRIBUTE__KEY:
			return KEY_EDEFAULT == null ? key != null : !KEY_EDEFAULT.equals(key);
		case ProfilesIndexPackage.DESCRIPTION_ATTRIBUTE__VALUE:
			return VALUE_EDEFAULT == null ? value != null : !VALUE_EDEFAULT
					.equals(value);
		}
		return super.eIsSet(featureID);
	}

	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class<?> baseClass) {
		if (baseClass == DescriptionAttribute.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
			case ProfilesIndexPackage.DESCRIPTION_ATTRIBUTE__KEY:
				return ProfilesIndexPackage.DESCRIPTION_ATTRIBUTE__KEY + EOFFSET_CORRECTION;
			case ProfilesIndexPackage.DESCRIPTION_ATTRIBUTE__VALUE:
				return ProfilesIndexPackage.DESCRIPTION_ATTRIBUTE__VALUE + EOFFSET_CORRECTION;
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
		result.append(" (key: "); //$NON-NLS-1$
		result.append(key);
		result.append(", value: "); //$NON-NLS-1$
		result.append(value);
		result.append(')');
		return result.toString();
	}

} // DescriptionAttributeImpl
