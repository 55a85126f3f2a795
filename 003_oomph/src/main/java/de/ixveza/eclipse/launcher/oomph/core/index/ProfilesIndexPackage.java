/*
 * Describes the profiles model to EMF through a name, a namespace URI and prefix, one integer ID
 * per class and one integer ID per feature within each class. The getters return the matching
 * EClass, EAttribute and EReference objects. The integer IDs and the Literals constants name the
 * same classes and features, one as numbers and one as meta-objects. Both the shared instance and
 * every Literals constant come from the implementation's init(), so nothing here works before that
 * call has run.
 */
package de.ixveza.eclipse.launcher.oomph.core.index;

import de.ixveza.eclipse.launcher.oomph.core.index.impl.ProfilesIndexPackageImpl;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

public interface ProfilesIndexPackage extends EPackage {
	
	String eNAME = "index";
	/**
	 * Namespace URI naming this package; EMF registers packages under it and writes it into
	 * serialized models, so changing it stops files saved under the old value from mapping to this
	 * package.
	 */
	String eNS_URI = "http://ns.ixveza.de/profiles/Index/1.0";
	String eNS_PREFIX = "profiles.index";
	String eNS_PROFILE_DESCRIPTION_URI = "http://profiles.ixveza.de/ProfileDescription";
	String eNS_DESCRIPTION_CATEGORY_URI = "http://profiles.ixveza.de/DescriptionCategory";
	
	/**
	 * Set once, when this interface is first loaded, from init(); Literals reads every constant
	 * from it.
	 */
	ProfilesIndexPackage eINSTANCE = ProfilesIndexPackageImpl.init();
	
	/**
	 * Class IDs run from 0 to 8 in the order the classes are listed here, and each class's feature
	 * IDs start again at 0.
	 */
	int PROFILES_INDEX = 0;
	
	/**
	 * ProfilesIndex declares no members, so feature IDs 0 to 3 all come from its supertypes.
	 */
	int PROFILES_INDEX__ANNOTATIONS = 0;
	
	int PROFILES_INDEX__DISCOVERABLE_PACKAGES = 1;
	
	int PROFILES_INDEX__PRODUCT_CATALOGS = 2;
	
	int PROFILES_INDEX__PROJECT_CATALOGS = 3;
	
	/**
	 * In every class here the feature count equals the highest feature ID plus one, for example 3
	 * + 1 = 4.
	 */
	int PROFILES_INDEX_FEATURE_COUNT = 4;
	
	int PROFILES_PRODUCT_CATALOG = 1;
	
	int PROFILES_PRODUCT_CATALOG__ANNOTATIONS = 0;
	
	int PROFILES_PRODUCT_CATALOG__SETUP_TASKS = 1;
	
	int PROFILES_PRODUCT_CATALOG__NAME = 2;
	
	int PROFILES_PRODUCT_CATALOG__LABEL = 3;
	
	int PROFILES_PRODUCT_CATALOG__DESCRIPTION = 4;
	
	int PROFILES_PRODUCT_CATALOG__QUALIFIED_NAME = 5;
	
	/**
	 * INDEX comes before PRODUCTS here but after PROJECTS in the project catalog, so IDs 6 and 7
	 * mean different features in the two catalogs.
	 */
	int PROFILES_PRODUCT_CATALOG__INDEX = 6;
	
	int PROFILES_PRODUCT_CATALOG__PRODUCTS = 7;
	
	int PROFILES_PRODUCT_CATALOG_FEATURE_COUNT = 8;
	
	int PROFILES_PROJECT_CATALOG = 2;
	
	int PROFILES_PROJECT_CATALOG__ANNOTATIONS = 0;
	
	int PROFILES_PROJECT_CATALOG__SETUP_TASKS = 1;
	
	int PROFILES_PROJECT_CATALOG__NAME = 2;
	
	int PROFILES_PROJECT_CATALOG__LABEL = 3;
	
	int PROFILES_PROJECT_CATALOG__DESCRIPTION = 4;
	
	int PROFILES_PROJECT_CATALOG__QUALIFIED_NAME = 5;
	
	int PROFILES_PROJECT_CATALOG__PROJECTS = 6;
	
	int PROFILES_PROJECT_CATALOG__INDEX = 7;
	
	int PROFILES_PROJECT_CATALOG_FEATURE_COUNT = 8;
	
	int CONFIGURER = 3;
	
	/**
	 * Configurer declares no members, so all ten IDs from 0 to 9 come from its supertypes.
	 */
	int CONFIGURER__ANNOTATIONS = 0;
	
	int CONFIGURER__ID = 1;
	
	int CONFIGURER__DESCRIPTION = 2;
	
	int CONFIGURER__SCOPE_TYPE = 3;
	
	int CONFIGURER__EXCLUDED_TRIGGERS = 4;
	
	int CONFIGURER__DISABLED = 5;
	
	int CONFIGURER__PREDECESSORS = 6;
	
	int CONFIGURER__SUCCESSORS = 7;
	
	int CONFIGURER__RESTRICTIONS = 8;
	
	int CONFIGURER__FILTER = 9;
	
	int CONFIGURER_FEATURE_COUNT = 10;
	
	int PROFILE = 4;
	
	int PROFILE__ANNOTATIONS = 0;
	
	int PROFILE__SETUP_TASKS = 1;
	
	int PROFILE__NAME = 2;
	
	int PROFILE__LABEL = 3;
	
	int PROFILE__DESCRIPTION = 4;
	
	int PROFILE__QUALIFIED_NAME = 5;
	
	int PROFILE__PROJECTS = 6;
	
	/**
	 * IDs 0 to 6 come from supertypes, and Profile's own four references take 7 to 10. Adding one
	 * more feature would need ID 11 and a feature count of 12.
	 */
	int PROFILE__PRODUCT = 7;
	
	int PROFILE__STREAMS = 8;
	
	int PROFILE__CONTAINED_PRODUCT = 9;
	
	int PROFILE__PROFILE_DESCRIPTION = 10;
	
	int PROFILE_FEATURE_COUNT = 11;
	
	int PROFILE_DESCRIPTION = 5;
	
	int PROFILE_DESCRIPTION__ANNOTATIONS = 0;
	
	int PROFILE_DESCRIPTION__SUMMARY = 1;
	
	int PROFILE_DESCRIPTION__CATEGORIES = 2;
	
	int PROFILE_DESCRIPTION_FEATURE_COUNT = 3;
	
	int DESCRIPTION_CATEGORY = 6;
	
	int DESCRIPTION_CATEGORY__ANNOTATIONS = 0;
	
	int DESCRIPTION_CATEGORY__NAME = 1;
	
	int DESCRIPTION_CATEGORY__PROFILE_DESCRIPTION = 2;
	
	int DESCRIPTION_CATEGORY__DESCRIPTION_ELEMENTS = 3;
	
	int DESCRIPTION_CATEGORY__ID = 4;
	
	int DESCRIPTION_CATEGORY_FEATURE_COUNT = 5;
	
	int DESCRIPTION_ELEMENT = 7;
	
	int DESCRIPTION_ELEMENT__ANNOTATIONS = 0;
	
	int DESCRIPTION_ELEMENT__DESCRIBES = 1;
	
	int DESCRIPTION_ELEMENT__CATEGORY = 2;
	
	int DESCRIPTION_ELEMENT__ATTRIBUTES = 3;
	
	int DESCRIPTION_ELEMENT_FEATURE_COUNT = 4;
	
	int DESCRIPTION_ATTRIBUTE = 8;
	
	int DESCRIPTION_ATTRIBUTE__ANNOTATIONS = 0;
	
	int DESCRIPTION_ATTRIBUTE__KEY = 1;
	
	int DESCRIPTION_ATTRIBUTE__VALUE = 2;
	
	int DESCRIPTION_ATTRIBUTE_FEATURE_COUNT = 3;
	
	/**
	 * Each getter returns the meta-object for a class or for one of that class's own features;
	 * inherited features such as PROFILE__NAME have no getter here.
	 */
	EClass getProfilesIndex();
	EClass getProfilesProductCatalog();
	EClass getProfilesProjectCatalog();
	EClass getConfigurer();
	EClass getProfile();
	EReference getProfile_Product();
	EReference getProfile_Streams();
	EReference getProfile_ContainedProduct();
	EReference getProfile_ProfileDescription();
	EClass getProfileDescription();
	EAttribute getProfileDescription_Summary();
	EReference getProfileDescription_Categories();
	EClass getDescriptionCategory();
	EAttribute getDescriptionCategory_Name();
	EReference getDescriptionCategory_ProfileDescription();
	EReference getDescriptionCategory_DescriptionElements();
	EAttribute getDescriptionCategory_Id();
	EClass getDescriptionElement();
	EReference getDescriptionElement_Describes();
	EReference getDescriptionElement_Category();
	EReference getDescriptionElement_Attributes();
	EClass getDescriptionAttribute();
	EAttribute getDescriptionAttribute_Key();
	EAttribute getDescriptionAttribute_Value();
	
	ProfilesIndexFactory getProfilesIndexFactory();
	
	/**
	 * Each constant is read from eINSTANCE when Literals is first used, so it holds the same
	 * object that the matching getter returns.
	 */
	interface Literals {
		
		EClass PROFILES_INDEX = eINSTANCE.getProfilesIndex();
		EClass PROFILES_PRODUCT_CATALOG = eINSTANCE.getProfilesProductCatalog();
		EClass PROFILES_PROJECT_CATALOG = eINSTANCE.getProfilesProjectCatalog();
		EClass CONFIGURER = eINSTANCE.getConfigurer();
		EClass PROFILE = eINSTANCE.getProfile();
		EReference PROFILE__PRODUCT = eINSTANCE.getProfile_Product();
		EReference PROFILE__STREAMS = eINSTANCE.getProfile_Streams();
		EReference PROFILE__CONTAINED_PRODUCT = eINSTANCE.getProfile_ContainedProduct();
		EReference PROFILE__PROFILE_DESCRIPTION = eINSTANCE.getProfile_ProfileDescription();
		EClass PROFILE_DESCRIPTION = eINSTANCE.getProfileDescription();
		EAttribute PROFILE_DESCRIPTION__SUMMARY = eINSTANCE.getProfileDescription_Summary();
		EReference PROFILE_DESCRIPTION__CATEGORIES = eINSTANCE.getProfileDescription_Categories();
		EClass DESCRIPTION_CATEGORY = eINSTANCE.getDescriptionCategory();
		EAttribute DESCRIPTION_CATEGORY__NAME = eINSTANCE.getDescriptionCategory_Name();
		EReference DESCRIPTION_CATEGORY__PROFILE_DESCRIPTION = eINSTANCE.getDescriptionCategory_ProfileDescription();
		EReference DESCRIPTION_CATEGORY__DESCRIPTION_ELEMENTS = eINSTANCE.getDescriptionCategory_DescriptionElements();
		EAttribute DESCRIPTION_CATEGORY__ID = eINSTANCE.getDescriptionCategory_Id();
		EClass DESCRIPTION_ELEMENT = eINSTANCE.getDescriptionElement();
		EReference DESCRIPTION_ELEMENT__DESCRIBES = eINSTANCE.getDescriptionElement_Describes();
		EReference DESCRIPTION_ELEMENT__CATEGORY = eINSTANCE.getDescriptionElement_Category();
		EReference DESCRIPTION_ELEMENT__ATTRIBUTES = eINSTANCE.getDescriptionElement_Attributes();
		EClass DESCRIPTION_ATTRIBUTE = eINSTANCE.getDescriptionAttribute();
		EAttribute DESCRIPTION_ATTRIBUTE__KEY = eINSTANCE.getDescriptionAttribute_Key();
		EAttribute DESCRIPTION_ATTRIBUTE__VALUE = eINSTANCE.getDescriptionAttribute_Value();
		
	}
	
}
