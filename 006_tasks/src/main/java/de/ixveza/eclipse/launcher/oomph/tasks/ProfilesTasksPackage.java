/*
 * Declares the EMF metadata for the profiles task model: integer IDs for seven classes and their
 * features, accessors for the matching EClass, EAttribute and EReference objects, and the factory.
 * The singleton eINSTANCE is built by ProfilesTasksPackageImpl.init() when this interface is first
 * initialized. The nested Literals read their objects from eINSTANCE, so any use of Literals also
 * forces that initialization. Each task class repeats the same ten features at IDs 0 to 9 and adds
 * its own from 10 on. Each FEATURE_COUNT is one past the class's last feature ID, and
 * BuildWorkspaceTaskImpl switches on these numbers.
 */
package de.ixveza.eclipse.launcher.oomph.tasks;

import de.ixveza.eclipse.launcher.oomph.tasks.impl.ProfilesTasksPackageImpl;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

/**
 * Class IDs run from 0 to 6 in declaration order, while feature IDs restart at 0 in each class, so
 * the same number names different features in different classes.
 */
public interface ProfilesTasksPackage extends EPackage
{
	String eNAME = "tasks";

	/**
	 * Identifies this package in serialized models and package registries, so documents that carry
	 * a different URI would not resolve to this package.
	 */
	String eNS_URI = "http://ns.ixveza.de/profiles/Tasks/1.0";

	String eNS_PREFIX = "profiles";

	/**
	 * Evaluated once, on first use of this interface; every metadata constant below depends on it.
	 */
	ProfilesTasksPackage eINSTANCE = ProfilesTasksPackageImpl.init();

	/**
	 * Class ID 0, with 15 features: label, requirements, repositories and the two disabled flags
	 * sit at 10 to 14 after the common ten.
	 */
	int PROFILES_P2_TASK = 0;

	/**
	 * IDs 0 to 9 here match the same-named IDs of every other task class in this interface.
	 */
	int PROFILES_P2_TASK__ANNOTATIONS = 0;

	int PROFILES_P2_TASK__ID = 1;

	int PROFILES_P2_TASK__DESCRIPTION = 2;

	int PROFILES_P2_TASK__SCOPE_TYPE = 3;

	int PROFILES_P2_TASK__EXCLUDED_TRIGGERS = 4;

	int PROFILES_P2_TASK__DISABLED = 5;

	int PROFILES_P2_TASK__PREDECESSORS = 6;

	int PROFILES_P2_TASK__SUCCESSORS = 7;

	int PROFILES_P2_TASK__RESTRICTIONS = 8;

	int PROFILES_P2_TASK__FILTER = 9;

	int PROFILES_P2_TASK__LABEL = 10;

	int PROFILES_P2_TASK__REQUIREMENTS = 11;

	int PROFILES_P2_TASK__REPOSITORIES = 12;

	int PROFILES_P2_TASK__LICENSE_CONFIRMATION_DISABLED = 13;

	int PROFILES_P2_TASK__MERGE_DISABLED = 14;

	int PROFILES_P2_TASK_FEATURE_COUNT = 15;

	/**
	 * Class ID 1; it adds option, value and vm at 10 to 12 to the ten common features.
	 */
	int PROFILES_ECLIPSE_INI_TASK = 1;

	int PROFILES_ECLIPSE_INI_TASK__ANNOTATIONS = 0;

	int PROFILES_ECLIPSE_INI_TASK__ID = 1;

	int PROFILES_ECLIPSE_INI_TASK__DESCRIPTION = 2;

	int PROFILES_ECLIPSE_INI_TASK__SCOPE_TYPE = 3;

	int PROFILES_ECLIPSE_INI_TASK__EXCLUDED_TRIGGERS = 4;

	int PROFILES_ECLIPSE_INI_TASK__DISABLED = 5;

	int PROFILES_ECLIPSE_INI_TASK__PREDECESSORS = 6;

	int PROFILES_ECLIPSE_INI_TASK__SUCCESSORS = 7;

	int PROFILES_ECLIPSE_INI_TASK__RESTRICTIONS = 8;

	int PROFILES_ECLIPSE_INI_TASK__FILTER = 9;

	int PROFILES_ECLIPSE_INI_TASK__OPTION = 10;

	int PROFILES_ECLIPSE_INI_TASK__VALUE = 11;

	int PROFILES_ECLIPSE_INI_TASK__VM = 12;

	int PROFILES_ECLIPSE_INI_TASK_FEATURE_COUNT = 13;

	/**
	 * Class ID 2, with only the ten common features and hence a FEATURE_COUNT of 10;
	 * COPY_CUSTOM_TASKS_TASK has the same shape.
	 */
	int FAIL_TASK = 2;

	int FAIL_TASK__ANNOTATIONS = 0;

	int FAIL_TASK__ID = 1;

	int FAIL_TASK__DESCRIPTION = 2;

	int FAIL_TASK__SCOPE_TYPE = 3;

	int FAIL_TASK__EXCLUDED_TRIGGERS = 4;

	int FAIL_TASK__DISABLED = 5;

	int FAIL_TASK__PREDECESSORS = 6;

	int FAIL_TASK__SUCCESSORS = 7;

	int FAIL_TASK__RESTRICTIONS = 8;

	int FAIL_TASK__FILTER = 9;

	int FAIL_TASK_FEATURE_COUNT = 10;

	/**
	 * Class ID 3; BuildWorkspaceTaskImpl handles its own features 10 to 14 itself and passes every
	 * other ID to its superclass.
	 */
	int BUILD_WORKSPACE_TASK = 3;

	int BUILD_WORKSPACE_TASK__ANNOTATIONS = 0;

	int BUILD_WORKSPACE_TASK__ID = 1;

	int BUILD_WORKSPACE_TASK__DESCRIPTION = 2;

	int BUILD_WORKSPACE_TASK__SCOPE_TYPE = 3;

	int BUILD_WORKSPACE_TASK__EXCLUDED_TRIGGERS = 4;

	int BUILD_WORKSPACE_TASK__DISABLED = 5;

	int BUILD_WORKSPACE_TASK__PREDECESSORS = 6;

	int BUILD_WORKSPACE_TASK__SUCCESSORS = 7;

	int BUILD_WORKSPACE_TASK__RESTRICTIONS = 8;

	int BUILD_WORKSPACE_TASK__FILTER = 9;

	int BUILD_WORKSPACE_TASK__REFRESH_BEFORE_BUILD = 10;

	int BUILD_WORKSPACE_TASK__REFRESH_AFTER_BUILD = 11;

	int BUILD_WORKSPACE_TASK__CLEAN = 12;

	int BUILD_WORKSPACE_TASK__REFRESH_ONLY = 13;

	/**
	 * Highest feature ID of the class; FEATURE_COUNT below is 15, one larger.
	 */
	int BUILD_WORKSPACE_TASK__TRIGGERED_BY = 14;

	int BUILD_WORKSPACE_TASK_FEATURE_COUNT = 15;

	int PROFILES_PROJECT_SET_IMPORT_TASK = 4;

	int PROFILES_PROJECT_SET_IMPORT_TASK__ANNOTATIONS = 0;

	int PROFILES_PROJECT_SET_IMPORT_TASK__ID = 1;

	int PROFILES_PROJECT_SET_IMPORT_TASK__DESCRIPTION = 2;

	int PROFILES_PROJECT_SET_IMPORT_TASK__SCOPE_TYPE = 3;

	int PROFILES_PROJECT_SET_IMPORT_TASK__EXCLUDED_TRIGGERS = 4;

	int PROFILES_PROJECT_SET_IMPORT_TASK__DISABLED = 5;

	int PROFILES_PROJECT_SET_IMPORT_TASK__PREDECESSORS = 6;

	int PROFILES_PROJECT_SET_IMPORT_TASK__SUCCESSORS = 7;

	int PROFILES_PROJECT_SET_IMPORT_TASK__RESTRICTIONS = 8;

	int PROFILES_PROJECT_SET_IMPORT_TASK__FILTER = 9;

	int PROFILES_PROJECT_SET_IMPORT_TASK__PROJECT_REFERENCES = 10;

	int PROFILES_PROJECT_SET_IMPORT_TASK_FEATURE_COUNT = 11;

	/**
	 * Class ID 5, the only class here without the task features: annotations sit at 0, followed by
	 * provider and reference at 1 and 2.
	 */
	int TEAM_PROJECT_REFERENCE = 5;

	int TEAM_PROJECT_REFERENCE__ANNOTATIONS = 0;

	int TEAM_PROJECT_REFERENCE__PROVIDER = 1;

	int TEAM_PROJECT_REFERENCE__REFERENCE = 2;

	int TEAM_PROJECT_REFERENCE_FEATURE_COUNT = 3;

	int COPY_CUSTOM_TASKS_TASK = 6;

	int COPY_CUSTOM_TASKS_TASK__ANNOTATIONS = 0;

	int COPY_CUSTOM_TASKS_TASK__ID = 1;

	int COPY_CUSTOM_TASKS_TASK__DESCRIPTION = 2;

	int COPY_CUSTOM_TASKS_TASK__SCOPE_TYPE = 3;

	int COPY_CUSTOM_TASKS_TASK__EXCLUDED_TRIGGERS = 4;

	int COPY_CUSTOM_TASKS_TASK__DISABLED = 5;

	int COPY_CUSTOM_TASKS_TASK__PREDECESSORS = 6;

	int COPY_CUSTOM_TASKS_TASK__SUCCESSORS = 7;

	int COPY_CUSTOM_TASKS_TASK__RESTRICTIONS = 8;

	int COPY_CUSTOM_TASKS_TASK__FILTER = 9;

	int COPY_CUSTOM_TASKS_TASK_FEATURE_COUNT = 10;

	EClass getProfilesP2Task();

	EClass getProfilesEclipseIniTask();

	EClass getFailTask();

	EClass getBuildWorkspaceTask();

	EAttribute getBuildWorkspaceTask_RefreshBeforeBuild();

	EAttribute getBuildWorkspaceTask_RefreshAfterBuild();

	EAttribute getBuildWorkspaceTask_Clean();

	EAttribute getBuildWorkspaceTask_RefreshOnly();

	EReference getBuildWorkspaceTask_TriggeredBy();

	EClass getProfilesProjectSetImportTask();

	EReference getProfilesProjectSetImportTask_ProjectReferences();

	EClass getTeamProjectReference();

	EAttribute getTeamProjectReference_Provider();

	EAttribute getTeamProjectReference_Reference();

	EClass getCopyCustomTasksTask();

	ProfilesTasksFactory getProfilesTasksFactory();

	/**
	 * Object counterparts of the integer IDs above, read from eINSTANCE when Literals is first
	 * touched; BuildWorkspaceTaskImpl uses two of them to compute its feature-ID offset.
	 */
	interface Literals
	{
		EClass PROFILES_P2_TASK = eINSTANCE.getProfilesP2Task();

		EClass PROFILES_ECLIPSE_INI_TASK = eINSTANCE.getProfilesEclipseIniTask();

		EClass FAIL_TASK = eINSTANCE.getFailTask();

		EClass BUILD_WORKSPACE_TASK = eINSTANCE.getBuildWorkspaceTask();

		EAttribute BUILD_WORKSPACE_TASK__REFRESH_BEFORE_BUILD = eINSTANCE.getBuildWorkspaceTask_RefreshBeforeBuild();

		EAttribute BUILD_WORKSPACE_TASK__REFRESH_AFTER_BUILD = eINSTANCE.getBuildWorkspaceTask_RefreshAfterBuild();

		EAttribute BUILD_WORKSPACE_TASK__CLEAN = eINSTANCE.getBuildWorkspaceTask_Clean();

		EAttribute BUILD_WORKSPACE_TASK__REFRESH_ONLY = eINSTANCE.getBuildWorkspaceTask_RefreshOnly();

		EReference BUILD_WORKSPACE_TASK__TRIGGERED_BY = eINSTANCE.getBuildWorkspaceTask_TriggeredBy();

		EClass PROFILES_PROJECT_SET_IMPORT_TASK = eINSTANCE.getProfilesProjectSetImportTask();

		EReference PROFILES_PROJECT_SET_IMPORT_TASK__PROJECT_REFERENCES = eINSTANCE
				.getProfilesProjectSetImportTask_ProjectReferences();

		EClass TEAM_PROJECT_REFERENCE = eINSTANCE.getTeamProjectReference();

		EAttribute TEAM_PROJECT_REFERENCE__PROVIDER = eINSTANCE.getTeamProjectReference_Provider();

		EAttribute TEAM_PROJECT_REFERENCE__REFERENCE = eINSTANCE.getTeamProjectReference_Reference();

		EClass COPY_CUSTOM_TASKS_TASK = eINSTANCE.getCopyCustomTasksTask();

	}

}
