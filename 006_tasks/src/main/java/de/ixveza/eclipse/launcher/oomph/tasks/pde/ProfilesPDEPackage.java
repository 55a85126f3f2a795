package de.ixveza.eclipse.launcher.oomph.tasks.pde;

import de.ixveza.eclipse.launcher.oomph.tasks.pde.impl.ProfilesPDEPackageImpl;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;

/**
 * EMF package of the PDE setup tasks. Its namespace follows the scheme of ProfilesTasksPackage,
 * and the builders find it by the class name ...tasks.pde.ProfilesPDEPackage.
 */
public interface ProfilesPDEPackage extends EPackage
{
	String eNAME = "pde";

	String eNS_URI = "http://ns.ixveza.de/profiles/PDE/1.0";

	String eNS_PREFIX = "pde";

	ProfilesPDEPackage eINSTANCE = ProfilesPDEPackageImpl.init();

	int PROFILES_TARGET_DEFINITION_TASK = 0;

	/**
	 * IDs 0 to 9 are the inherited setup task features; the task's own features follow.
	 */
	int PROFILES_TARGET_DEFINITION_TASK__HANDLE = 10;

	int PROFILES_TARGET_DEFINITION_TASK__DEFINITION = 11;

	int PROFILES_TARGET_DEFINITION_TASK_FEATURE_COUNT = 12;

	EClass getProfilesTargetDefinitionTask();

	EAttribute getProfilesTargetDefinitionTask_Handle();

	EAttribute getProfilesTargetDefinitionTask_Definition();

	ProfilesPDEFactory getProfilesPDEFactory();

	interface Literals
	{
		EClass PROFILES_TARGET_DEFINITION_TASK = eINSTANCE.getProfilesTargetDefinitionTask();

		EAttribute PROFILES_TARGET_DEFINITION_TASK__HANDLE = eINSTANCE.getProfilesTargetDefinitionTask_Handle();

		EAttribute PROFILES_TARGET_DEFINITION_TASK__DEFINITION = eINSTANCE.getProfilesTargetDefinitionTask_Definition();
	}
}
