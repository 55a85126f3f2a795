/*
 * Gives the shared factory instance, obtained once through ProfilesPDEFactoryImpl.init(), which
 * creates the package's target definition task.
 */
package de.ixveza.eclipse.launcher.oomph.tasks.pde;

import de.ixveza.eclipse.launcher.oomph.tasks.pde.impl.ProfilesPDEFactoryImpl;

import org.eclipse.emf.ecore.EFactory;

/**
 * EMF factory of the PDE setup tasks.
 */
public interface ProfilesPDEFactory extends EFactory {
	ProfilesPDEFactory eINSTANCE = ProfilesPDEFactoryImpl.init();

	ProfilesTargetDefinitionTask createProfilesTargetDefinitionTask();

	ProfilesPDEPackage getProfilesPDEPackage();
}
