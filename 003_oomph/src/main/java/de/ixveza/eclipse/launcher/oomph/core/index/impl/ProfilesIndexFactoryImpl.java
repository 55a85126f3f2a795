/*
 * EMF factory for the profiles index model. create switches on the EClass's classifier ID and
 * calls the matching createX method, and each createX method calls the protected constructor of
 * its implementation class from this package. init prefers a factory already registered under the
 * package namespace URI and otherwise builds a fresh one.
 */
package de.ixveza.eclipse.launcher.oomph.core.index.impl;

import de.ixveza.eclipse.launcher.oomph.core.index.Configurer;
import de.ixveza.eclipse.launcher.oomph.core.index.DescriptionAttribute;
import de.ixveza.eclipse.launcher.oomph.core.index.DescriptionCategory;
import de.ixveza.eclipse.launcher.oomph.core.index.DescriptionElement;
import de.ixveza.eclipse.launcher.oomph.core.index.Profile;
import de.ixveza.eclipse.launcher.oomph.core.index.ProfileDescription;
import de.ixveza.eclipse.launcher.oomph.core.index.ProfilesIndex;
import de.ixveza.eclipse.launcher.oomph.core.index.ProfilesIndexFactory;
import de.ixveza.eclipse.launcher.oomph.core.index.ProfilesIndexPackage;
import de.ixveza.eclipse.launcher.oomph.core.index.ProfilesProductCatalog;
import de.ixveza.eclipse.launcher.oomph.core.index.ProfilesProjectCatalog;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.plugin.EcorePlugin;

public class ProfilesIndexFactoryImpl extends EFactoryImpl implements ProfilesIndexFactory {
    /**
     * Looks the factory up in the global EPackage registry by namespace URI; a missing
     * registration and a failed lookup both end in a new instance.
     */
    public static ProfilesIndexFactory init() {
        try {
            ProfilesIndexFactory theProfilesIndexFactory = (ProfilesIndexFactory) EPackage.Registry.INSTANCE.getEFactory("http://ns.ixveza.de/profiles/Index/1.0");
            if (theProfilesIndexFactory != null) {
                return theProfilesIndexFactory;
            }
        } catch (Exception exception) {
            // Logged rather than rethrown, so init always returns a factory.
            EcorePlugin.INSTANCE.log(exception);
        }
        return new ProfilesIndexFactoryImpl();
    }

    public EObject create(EClass eClass) {
        // Case labels are the package classifier IDs from ProfilesIndexPackage. A new class needs a
        // new case here.
        switch (eClass.getClassifierID()) {
            case ProfilesIndexPackage.PROFILES_INDEX:
                return createProfilesIndex();
            case ProfilesIndexPackage.PROFILES_PRODUCT_CATALOG:
                return createProfilesProductCatalog();
            case ProfilesIndexPackage.PROFILES_PROJECT_CATALOG:
                return createProfilesProjectCatalog();
            case ProfilesIndexPackage.CONFIGURER:
                return createConfigurer();
            case ProfilesIndexPackage.PROFILE:
                return createProfile();
            case ProfilesIndexPackage.PROFILE_DESCRIPTION:
                return createProfileDescription();
            case ProfilesIndexPackage.DESCRIPTION_CATEGORY:
                return createDescriptionCategory();
            case ProfilesIndexPackage.DESCRIPTION_ELEMENT:
                return createDescriptionElement();
            case ProfilesIndexPackage.DESCRIPTION_ATTRIBUTE:
                return createDescriptionAttribute();
            default:
                // Any classifier ID without a case above ends here, with the class name in the
                // message.
                throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier");
        }
    }

    public ProfilesIndex createProfilesIndex() {
        ProfilesIndexImpl profilesIndex = new ProfilesIndexImpl();
        return profilesIndex;
    }

    public ProfilesProductCatalog createProfilesProductCatalog() {
        ProfilesProductCatalogImpl profilesProductCatalog = new ProfilesProductCatalogImpl();
        return profilesProductCatalog;
    }

    public ProfilesProjectCatalog createProfilesProjectCatalog() {
        ProfilesProjectCatalogImpl profilesProjectCatalog = new ProfilesProjectCatalogImpl();
        return profilesProjectCatalog;
    }

    public Configurer createConfigurer() {
        ConfigurerImpl configurer = new ConfigurerImpl();
        return configurer;
    }

    /**
     * The new profile has no features set; its lists are created on first access.
     */
    public Profile createProfile() {
        ProfileImpl profile = new ProfileImpl();
        return profile;
    }

    public ProfileDescription createProfileDescription() {
        ProfileDescriptionImpl profileDescription = new ProfileDescriptionImpl();
        return profileDescription;
    }

    public DescriptionCategory createDescriptionCategory() {
        DescriptionCategoryImpl descriptionCategory = new DescriptionCategoryImpl();
        return descriptionCategory;
    }

    public DescriptionElement createDescriptionElement() {
        DescriptionElementImpl descriptionElement = new DescriptionElementImpl();
        return descriptionElement;
    }

    public DescriptionAttribute createDescriptionAttribute() {
        DescriptionAttributeImpl descriptionAttribute = new DescriptionAttributeImpl();
        return descriptionAttribute;
    }

    public ProfilesIndexPackage getProfilesIndexPackage() {
        // getEPackage returns the package this factory is attached to; the cast assumes that
        // package is ProfilesIndexPackage.
        return (ProfilesIndexPackage) getEPackage();
    }

    /**
     * Static access to the package singleton, independent of which package this instance is
     * attached to.
     */
    @Deprecated
    public static ProfilesIndexPackage getPackage() {
        return ProfilesIndexPackage.eINSTANCE;
    }
}
