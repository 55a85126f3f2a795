/*
 * Factory for the profiles model, with one create method per model class and a getter back to the
 * package. The shared eINSTANCE is what callers use.
 */
package de.ixveza.eclipse.launcher.oomph.core.index;

import de.ixveza.eclipse.launcher.oomph.core.index.impl.ProfilesIndexFactoryImpl;

import org.eclipse.emf.ecore.EFactory;

public interface ProfilesIndexFactory extends EFactory {
	
	/**
	 * Set once, when this interface is first loaded, from whatever the implementation's init()
	 * returns.
	 */
	ProfilesIndexFactory eINSTANCE = ProfilesIndexFactoryImpl.init();
	
	ProfilesIndex createProfilesIndex();
	ProfilesProductCatalog createProfilesProductCatalog();
	ProfilesProjectCatalog createProfilesProjectCatalog();
	Configurer createConfigurer();
	Profile createProfile();
	ProfileDescription createProfileDescription();
	DescriptionCategory createDescriptionCategory();
	DescriptionElement createDescriptionElement();
	DescriptionAttribute createDescriptionAttribute();
	
	ProfilesIndexPackage getProfilesIndexPackage();
	
}
