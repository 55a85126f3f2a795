/*
 * Creates the PDE package's model objects: init() supplies the shared factory, and create(EClass)
 * maps a classifier ID to the matching constructor method.
 */
package de.ixveza.eclipse.launcher.oomph.tasks.pde.impl;

import de.ixveza.eclipse.launcher.oomph.tasks.pde.ProfilesPDEFactory;
import de.ixveza.eclipse.launcher.oomph.tasks.pde.ProfilesPDEPackage;
import de.ixveza.eclipse.launcher.oomph.tasks.pde.ProfilesTargetDefinitionTask;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.plugin.EcorePlugin;

/**
 * An implementation of the model <b>Factory</b>.
 */
public class ProfilesPDEFactoryImpl extends EFactoryImpl implements ProfilesPDEFactory {
	public static ProfilesPDEFactory init() {
		try {
			// Prefers the factory registered for the package's namespace URI, so
			// ProfilesPDEFactory.eINSTANCE is the registered one when a registration exists; a
			// failed lookup is logged, not thrown.
			ProfilesPDEFactory theProfilesPDEFactory = (ProfilesPDEFactory) EPackage.Registry.INSTANCE.getEFactory(ProfilesPDEPackage.eNS_URI);
			if (theProfilesPDEFactory != null) {
				return theProfilesPDEFactory;
			}
		} catch (Exception exception) {
			EcorePlugin.INSTANCE.log(exception);
		}
		// Fallback when no factory is registered or the lookup threw.
		return new ProfilesPDEFactoryImpl();
	}

	@Override
	public EObject create(EClass eClass) {
		// Only classifier ID 0, the target definition task, is known here; any other class gets an
		// IllegalArgumentException.
		switch (eClass.getClassifierID()) {
		case ProfilesPDEPackage.PROFILES_TARGET_DEFINITION_TASK:
			return createProfilesTargetDefinitionTask();
		default:
			throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier");
		}
	}

	@Override
	public ProfilesTargetDefinitionTask createProfilesTargetDefinitionTask() {
		ProfilesTargetDefinitionTaskImpl profilesTargetDefinitionTask = new ProfilesTargetDefinitionTaskImpl();
		return profilesTargetDefinitionTask;
	}

	@Override
	public ProfilesPDEPackage getProfilesPDEPackage() {
		return (ProfilesPDEPackage) getEPackage();
	}
}
