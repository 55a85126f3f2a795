package de.ixveza.eclipse.launcher.oomph.core.index;

import org.eclipse.emf.common.util.EList;
import org.eclipse.oomph.base.ModelElement;

/**
 * A representation of the model object '<em><b>Description Element</b></em>'.
 * <!-- begin-user-doc -->
 * <!-- end-user-doc -->
 * <p>
 * The following features are supported:
 * </p>
 * <ul>
 * <li>{@link de.ixveza.eclipse.launcher.oomph.core.index.DescriptionElement#getDescribes <em>Describes</em>}</li>
 * <li>{@link de.ixveza.eclipse.launcher.oomph.core.index.DescriptionElement#getCategory <em>Category</em>}</li>
 * <li>{@link de.ixveza.eclipse.launcher.oomph.core.index.DescriptionElement#getAttributes <em>Attributes</em>}</li>
 * </ul>
 *
 * @see de.ixveza.eclipse.launcher.oomph.core.index.ProfilesIndexPackage#getDescriptionElement()
 * @model
 * @generated
 */
public interface DescriptionElement extends ModelElement
{
  /**
   * Returns the value of the '<em><b>Describes</b></em>' reference.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @return the value of the '<em>Describes</em>' reference.
   * @see #setDescribes(ModelElement)
   * @see de.ixveza.eclipse.launcher.oomph.core.index.ProfilesIndexPackage#getDescriptionElement_Describes()
   * @generated
   */
  ModelElement getDescribes();

  /**
   * Sets the value of the '{@link de.ixveza.eclipse.launcher.oomph.core.index.DescriptionElement#getDescribes <em>Describes</em>}' reference.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @param value the new value of the '<em>Describes</em>' reference.
   * @see #getDescribes()
   * @generated
   */
  void setDescribes(ModelElement value);

  /**
   * Returns the value of the '<em><b>Category</b></em>' reference.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @return the value of the '<em>Category</em>' reference.
   * @see #setCategory(DescriptionCategory)
   * @see de.ixveza.eclipse.launcher.oomph.core.index.ProfilesIndexPackage#getDescriptionElement_Category()
   * @generated
   */
  DescriptionCategory getCategory();

  /**
   * Sets the value of the '{@link de.ixveza.eclipse.launcher.oomph.core.index.DescriptionElement#getCategory <em>Category</em>}' reference.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @param value the new value of the '<em>Category</em>' reference.
   * @see #getCategory()
   * @generated
   */
  void setCategory(DescriptionCategory value);

  /**
   * Returns the value of the '<em><b>Attributes</b></em>' reference list.
   * The list contents are of type {@link de.ixveza.eclipse.launcher.oomph.core.index.DescriptionAttribute}.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @return the value of the '<em>Attributes</em>' reference list.
   * @see de.ixveza.eclipse.launcher.oomph.core.index.ProfilesIndexPackage#getDescriptionElement_Attributes()
   * @generated
   */
  EList<DescriptionAttribute> getAttributes();

  DescriptionAttribute getAttribute(String key);

  String getAttributeValue(String key);

  void setAttributeValue(String key, String value);

} // DescriptionElement
