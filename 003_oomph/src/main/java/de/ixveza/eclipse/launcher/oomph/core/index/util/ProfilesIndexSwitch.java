/*
 * Dispatches on the runtime type of objects in the profiles index model. It calls a typed case
 * method for the object's own class and then for each of its supertypes, until one returns
 * non-null. EMF's Switch base checks the package through isSwitchFor and then calls doSwitch with
 * the classifier ID. That ID selects a branch which casts the object and tries the cases from most
 * specific to most general, ending in defaultCase. Every case method here returns null, meaning
 * "not handled", so subclasses override only the cases they need and inherit the fallback chain.
 */
package de.ixveza.eclipse.launcher.oomph.core.index.util;

import de.ixveza.eclipse.launcher.oomph.core.index.Configurer;
import de.ixveza.eclipse.launcher.oomph.core.index.DescriptionAttribute;
import de.ixveza.eclipse.launcher.oomph.core.index.DescriptionCategory;
import de.ixveza.eclipse.launcher.oomph.core.index.DescriptionElement;
import de.ixveza.eclipse.launcher.oomph.core.index.Profile;
import de.ixveza.eclipse.launcher.oomph.core.index.ProfileDescription;
import de.ixveza.eclipse.launcher.oomph.core.index.ProfilesIndex;
import de.ixveza.eclipse.launcher.oomph.core.index.ProfilesIndexPackage;
import de.ixveza.eclipse.launcher.oomph.core.index.ProfilesProductCatalog;
import de.ixveza.eclipse.launcher.oomph.core.index.ProfilesProjectCatalog;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.util.Switch;
import org.eclipse.oomph.base.ModelElement;
import org.eclipse.oomph.setup.Index;
import org.eclipse.oomph.setup.ProductCatalog;
import org.eclipse.oomph.setup.ProjectCatalog;
import org.eclipse.oomph.setup.ProjectContainer;
import org.eclipse.oomph.setup.Scope;
import org.eclipse.oomph.setup.SetupTask;
import org.eclipse.oomph.setup.SetupTaskContainer;

public class ProfilesIndexSwitch<T> extends Switch<T> {
    
    /**
     * Static and shared by all switch instances; isSwitchFor compares against it by identity.
     */
    protected static ProfilesIndexPackage modelPackage;
    
    public ProfilesIndexSwitch() {
	if (modelPackage == null) {
	    modelPackage = ProfilesIndexPackage.eINSTANCE;
	}
    }
    
    @Override
    protected boolean isSwitchFor(EPackage ePackage) {
	// Identity check. Classifier IDs are only meaningful within their own package, and the numbers
	// used by another package could match the constants in the switch below.
	if (ePackage == modelPackage) {
	    return true;
	}
	return false;
    }
    
    @Override
    protected T doSwitch(int classifierID, EObject theEObject) {
	// classifierID is the object's classifier ID in this package. IDs without a branch go to the
	// default branch, which calls defaultCase directly.
	switch (classifierID) {
	// ProfilesIndex class
	case ProfilesIndexPackage.PROFILES_INDEX:
	    ProfilesIndex profilesIndex = (ProfilesIndex) theEObject;
	    // result is declared in this first branch and reused by the later ones, because all
	    // branches share the switch block's scope. Each branch assigns it before reading it.
	    T result = caseProfilesIndex(profilesIndex);
	    // Each null check hands the object to the next supertype case. A ProfilesIndex with no
	    // overrides tries caseProfilesIndex, caseIndex, caseModelElement, then defaultCase.
	    if (result == null)
		result = caseIndex(profilesIndex);
	    if (result == null)
		result = caseModelElement(profilesIndex);
	    if (result == null)
		result = defaultCase(theEObject);
	    return result;
	// ProfilesProductCatalog class
	case ProfilesIndexPackage.PROFILES_PRODUCT_CATALOG:
	    ProfilesProductCatalog profilesProductCatalog = (ProfilesProductCatalog) theEObject;
	    // The order follows the type hierarchy: ProductCatalog, then Scope, SetupTaskContainer and
	    // ModelElement. So a caseScope override only sees product catalogs if caseProductCatalog
	    // returned null.
	    result = caseProfilesProductCatalog(profilesProductCatalog);
	    if (result == null)
		result = caseProductCatalog(profilesProductCatalog);
	    if (result == null)
		result = caseScope(profilesProductCatalog);
	    if (result == null)
		result = caseSetupTaskContainer(profilesProductCatalog);
	    if (result == null)
		result = caseModelElement(profilesProductCatalog);
	    if (result == null)
		result = defaultCase(theEObject);
	    return result;
	// ProfilesProjectCatalog class
	case ProfilesIndexPackage.PROFILES_PROJECT_CATALOG:
	    ProfilesProjectCatalog profilesProjectCatalog = (ProfilesProjectCatalog) theEObject;
	    // Project catalogs pass through both ProjectCatalog and ProjectContainer before the Scope
	    // case.
	    result = caseProfilesProjectCatalog(profilesProjectCatalog);
	    if (result == null)
		result = caseProjectCatalog(profilesProjectCatalog);
	    if (result == null)
		result = caseProjectContainer(profilesProjectCatalog);
	    if (result == null)
		result = caseScope(profilesProjectCatalog);
	    if (result == null)
		result = caseSetupTaskContainer(profilesProjectCatalog);
	    if (result == null)
		result = caseModelElement(profilesProjectCatalog);
	    if (result == null)
		result = defaultCase(theEObject);
	    return result;
	// Configurer class
	case ProfilesIndexPackage.CONFIGURER:
	    Configurer configurer = (Configurer) theEObject;
	    // Configurer falls back through SetupTask, not through any container or scope case.
	    result = caseConfigurer(configurer);
	    if (result == null)
		result = caseSetupTask(configurer);
	    if (result == null)
		result = caseModelElement(configurer);
	    if (result == null)
		result = defaultCase(theEObject);
	    return result;
	// Profile class
	case ProfilesIndexPackage.PROFILE:
	    Profile profile = (Profile) theEObject;
	    // Profile skips ProjectCatalog and starts its fallback at ProjectContainer. An override of
	    // caseProjectCatalog never sees profiles, while caseProjectContainer does.
	    result = caseProfile(profile);
	    if (result == null)
		result = caseProjectContainer(profile);
	    if (result == null)
		result = caseScope(profile);
	    if (result == null)
		result = caseSetupTaskContainer(profile);
	    if (result == null)
		result = caseModelElement(profile);
	    if (result == null)
		result = defaultCase(theEObject);
	    return result;
	// ProfileDescription class
	case ProfilesIndexPackage.PROFILE_DESCRIPTION:
	    ProfileDescription profileDescription = (ProfileDescription) theEObject;
	    // The four description types fall back directly to ModelElement, so caseModelElement is
	    // the first hook they share with anything else.
	    result = caseProfileDescription(profileDescription);
	    if (result == null)
		result = caseModelElement(profileDescription);
	    if (result == null)
		result = defaultCase(theEObject);
	    return result;
	// DescriptionCategory class
	case ProfilesIndexPackage.DESCRIPTION_CATEGORY:
	    DescriptionCategory descriptionCategory = (DescriptionCategory) theEObject;
	    result = caseDescriptionCategory(descriptionCategory);
	    if (result == null)
		result = caseModelElement(descriptionCategory);
	    if (result == null)
		result = defaultCase(theEObject);
	    return result;
	// DescriptionElement class
	case ProfilesIndexPackage.DESCRIPTION_ELEMENT:
	    DescriptionElement descriptionElement = (DescriptionElement) theEObject;
	    result = caseDescriptionElement(descriptionElement);
	    if (result == null)
		result = caseModelElement(descriptionElement);
	    if (result == null)
		result = defaultCase(theEObject);
	    return result;
	// DescriptionAttribute class
	case ProfilesIndexPackage.DESCRIPTION_ATTRIBUTE:
	    DescriptionAttribute descriptionAttribute = (DescriptionAttribute) theEObject;
	    result = caseDescriptionAttribute(descriptionAttribute);
	    if (result == null)
		result = caseModelElement(descriptionAttribute);
	    if (result == null)
		result = defaultCase(theEObject);
	    return result;
	default:
	    // Reached for classifier IDs without a branch here; no typed case is tried.
	    return defaultCase(theEObject);
	}
    }
    
    /**
     * Returning null marks the case as unhandled. An override returns a non-null value to stop the
     * chain at this type.
     */
    public T caseProfilesIndex(ProfilesIndex object) {
	return null;
    }
    
    public T caseProfilesProductCatalog(ProfilesProductCatalog object) {
	return null;
    }
    
    public T caseProfilesProjectCatalog(ProfilesProjectCatalog object) {
	return null;
    }
    
    public T caseConfigurer(Configurer object) {
	return null;
    }
    
    public T caseProfile(Profile object) {
	return null;
    }
    
    public T caseProfileDescription(ProfileDescription object) {
	return null;
    }
    
    public T caseDescriptionCategory(DescriptionCategory object) {
	return null;
    }
    
    public T caseDescriptionElement(DescriptionElement object) {
	return null;
    }
    
    public T caseDescriptionAttribute(DescriptionAttribute object) {
	return null;
    }
    
    /**
     * Called by every branch above, so overriding it covers all eight model types at once unless a
     * more specific case answers first.
     */
    public T caseModelElement(ModelElement object) {
	return null;
    }
    
    public T caseIndex(Index object) {
	return null;
    }
    
    public T caseSetupTaskContainer(SetupTaskContainer object) {
	return null;
    }
    
    public T caseScope(Scope object) {
	return null;
    }
    
    public T caseProductCatalog(ProductCatalog object) {
	return null;
    }
    
    public T caseProjectContainer(ProjectContainer object) {
	return null;
    }
    
    public T caseProjectCatalog(ProjectCatalog object) {
	return null;
    }
    
    public T caseSetupTask(SetupTask object) {
	return null;
    }
    
    /**
     * Last resort in every branch and in the default branch. When it also returns null, doSwitch
     * yields null.
     */
    public T defaultCase(EObject object) {
	return null;
    }
    
}
