package de.ixveza.eclipse.launcher.oomph.core.index;

import org.eclipse.oomph.base.ModelElement;

/**
 * A representation of the model object '<em><b>Description Attribute</b></em>'.
 * <!-- begin-user-doc -->
 * <!-- end-user-doc -->
 * <p>
 * The following features are supported:
 * </p>
 * <ul>
 * <li>{@link de.ixveza.eclipse.launcher.oomph.core.index.DescriptionAttribute#getKey <em>Key</em>}</li>
 * <li>{@link de.ixveza.eclipse.launcher.oomph.core.index.DescriptionAttribute#getValue <em>Value</em>}</li>
 * </ul>
 *
 * @see de.ixveza.eclipse.launcher.oomph.core.index.ProfilesIndexPackage#getDescriptionAttribute()
 * @model
 * @generated
 */
public interface DescriptionAttribute extends ModelElement
{
  /**
   * Returns the value of the '<em><b>Key</b></em>' attribute.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @return the value of the '<em>Key</em>' attribute.
   * @see #setKey(String)
   * @see de.ixveza.eclipse.launcher.oomph.core.index.ProfilesIndexPackage#getDescriptionAttribute_Key()
   * @generated
   */
  String getKey();

  /**
   * Sets the value of the '{@link de.ixveza.eclipse.launcher.oomph.core.index.DescriptionAttribute#getKey <em>Key</em>}' attribute.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @param value the new value of the '<em>Key</em>' attribute.
   * @see #getKey()
   * @generated
   */
  void setKey(String value);

  /**
   * Returns the value of the '<em><b>Value</b></em>' attribute.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @return the value of the '<em>Value</em>' attribute.
   * @see #setValue(String)
   * @see de.ixveza.eclipse.launcher.oomph.core.index.ProfilesIndexPackage#getDescriptionAttribute_Value()
   * @generated
   */
  String getValue();

  /**
   * Sets the value of the '{@link de.ixveza.eclipse.launcher.oomph.core.index.DescriptionAttribute#getValue <em>Value</em>}' attribute.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @param value the new value of the '<em>Value</em>' attribute.
   * @see #getValue()
   * @generated
   */
  void setValue(String value);

} // DescriptionAttribute
