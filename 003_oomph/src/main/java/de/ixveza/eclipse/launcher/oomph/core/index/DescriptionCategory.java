package de.ixveza.eclipse.launcher.oomph.core.index;

import org.eclipse.emf.common.util.EList;
import org.eclipse.oomph.base.ModelElement;

/**
 * A representation of the model object '<em><b>Description Category</b></em>'.
 * <!-- begin-user-doc -->
 * <!-- end-user-doc -->
 * <p>
 * The following features are supported:
 * </p>
 * <ul>
 * <li>{@link de.ixveza.eclipse.launcher.oomph.core.index.DescriptionCategory#getName <em>Name</em>}</li>
 * <li>{@link de.ixveza.eclipse.launcher.oomph.core.index.DescriptionCategory#getProfileDescription <em>Profile Description</em>}</li>
 * <li>{@link de.ixveza.eclipse.launcher.oomph.core.index.DescriptionCategory#getDescriptionElements <em>Description Elements</em>}</li>
 * <li>{@link de.ixveza.eclipse.launcher.oomph.core.index.DescriptionCategory#getId <em>Id</em>}</li>
 * </ul>
 *
 * @see de.ixveza.eclipse.launcher.oomph.core.index.ProfilesIndexPackage#getDescriptionCategory()
 * @model
 * @generated
 */
public interface DescriptionCategory extends ModelElement
{
  /**
   * Returns the value of the '<em><b>Name</b></em>' attribute.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @return the value of the '<em>Name</em>' attribute.
   * @see #setName(String)
   * @see de.ixveza.eclipse.launcher.oomph.core.index.ProfilesIndexPackage#getDescriptionCategory_Name()
   * @generated
   */
  String getName();

  /**
   * Sets the value of the '{@link de.ixveza.eclipse.launcher.oomph.core.index.DescriptionCategory#getName <em>Name</em>}' attribute.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @param value the new value of the '<em>Name</em>' attribute.
   * @see #getName()
   * @generated
   */
  void setName(String value);

  /**
   * Returns the value of the '<em><b>Profile Description</b></em>' reference.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @return the value of the '<em>Profile Description</em>' reference.
   * @see #setProfileDescription(ProfileDescription)
   * @see de.ixveza.eclipse.launcher.oomph.core.index.ProfilesIndexPackage#getDescriptionCategory_ProfileDescription()
   * @generated
   */
  ProfileDescription getProfileDescription();

  /**
   * Sets the value of the '{@link de.ixveza.eclipse.launcher.oomph.core.index.DescriptionCategory#getProfileDescription <em>Profile Description</em>}' reference.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @param value the new value of the '<em>Profile Description</em>' reference.
   * @see #getProfileDescription()
   * @generated
   */
  void setProfileDescription(ProfileDescription value);

  /**
   * Returns the value of the '<em><b>Description Elements</b></em>' reference list.
   * The list contents are of type {@link de.ixveza.eclipse.launcher.oomph.core.index.DescriptionElement}.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @return the value of the '<em>Description Elements</em>' reference list.
   * @see de.ixveza.eclipse.launcher.oomph.core.index.ProfilesIndexPackage#getDescriptionCategory_DescriptionElements()
   * @generated
   */
  EList<DescriptionElement> getDescriptionElements();

  /**
   * Returns the value of the '<em><b>Id</b></em>' attribute.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @return the value of the '<em>Id</em>' attribute.
   * @see #setId(String)
   * @see de.ixveza.eclipse.launcher.oomph.core.index.ProfilesIndexPackage#getDescriptionCategory_Id()
   * @generated
   */
  String getId();

  /**
   * Sets the value of the '{@link de.ixveza.eclipse.launcher.oomph.core.index.DescriptionCategory#getId <em>Id</em>}' attribute.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @param value the new value of the '<em>Id</em>' attribute.
   * @see #getId()
   * @generated
   */
  void setId(String value);

} // DescriptionCategory
