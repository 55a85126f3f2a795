package de.ixveza.eclipse.launcher.oomph.tasks.impl;

import de.ixveza.eclipse.launcher.oomph.tasks.BuildWorkspaceTask;
import de.ixveza.eclipse.launcher.oomph.tasks.CopyCustomTasksTask;
import de.ixveza.eclipse.launcher.oomph.tasks.FailTask;
import de.ixveza.eclipse.launcher.oomph.tasks.ProfilesEclipseIniTask;
import de.ixveza.eclipse.launcher.oomph.tasks.ProfilesP2Task;
import de.ixveza.eclipse.launcher.oomph.tasks.ProfilesProjectSetImportTask;
import de.ixveza.eclipse.launcher.oomph.tasks.ProfilesTasksFactory;
import de.ixveza.eclipse.launcher.oomph.tasks.ProfilesTasksPackage;
import de.ixveza.eclipse.launcher.oomph.tasks.TeamProjectReference;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.plugin.EcorePlugin;

/**
 * 
 *         <!-- begin-user-doc -->
 *         An implementation of the model <b>Factory</b>.
 *         <!-- end-user-doc -->
 * @generated
 */
public class ProfilesTasksFactoryImpl extends EFactoryImpl implements ProfilesTasksFactory {
	/**
	 * Creates the default factory implementation.
	 * 
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated
	 */
	public static ProfilesTasksFactory init() {
		try {
			ProfilesTasksFactory theProfilesTasksFactory = (ProfilesTasksFactory) EPackage.Registry.INSTANCE.getEFactory(ProfilesTasksPackage.eNS_URI);
			if (theProfilesTasksFactory != null) {
				return theProfilesTasksFactory;
			}
		} catch (Exception exception) {
			EcorePlugin.INSTANCE.log(exception);
		}
		return new ProfilesTasksFactoryImpl();
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public EObject create(EClass eClass) {
		switch (eClass.getClassifierID()) {
		case ProfilesTasksPackage.PROFILES_P2_TASK:
			return createProfilesP2Task();
		case ProfilesTasksPackage.PROFILES_ECLIPSE_INI_TASK:
			return createProfilesEclipseIniTask();
		case ProfilesTasksPackage.FAIL_TASK:
			return createFailTask();
		case ProfilesTasksPackage.BUILD_WORKSPACE_TASK:
			return createBuildWorkspaceTask();
		case ProfilesTasksPackage.PROFILES_PROJECT_SET_IMPORT_TASK:
			return createProfilesProjectSetImportTask();
		case ProfilesTasksPackage.TEAM_PROJECT_REFERENCE:
			return createTeamProjectReference();
		case ProfilesTasksPackage.COPY_CUSTOM_TASKS_TASK:
			return createCopyCustomTasksTask();
		default:
			throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier");
		}
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public ProfilesP2Task createProfilesP2Task() {
		ProfilesP2TaskImpl profilesP2Task = new ProfilesP2TaskImpl();
		return profilesP2Task;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public ProfilesEclipseIniTask createProfilesEclipseIniTask() {
		ProfilesEclipseIniTaskImpl profilesEclipseIniTask = new ProfilesEclipseIniTaskImpl();
		return profilesEclipseIniTask;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public FailTask createFailTask() {
		FailTaskImpl failTask = new FailTaskImpl();
		return failTask;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public BuildWorkspaceTask createBuildWorkspaceTask() {
		BuildWorkspaceTaskImpl buildWorkspaceTask = new BuildWorkspaceTaskImpl();
		return buildWorkspaceTask;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public ProfilesProjectSetImportTask createProfilesProjectSetImportTask() {
		ProfilesProjectSetImportTaskImpl profilesProjectSetImportTask = new ProfilesProjectSetImportTaskImpl();
		return profilesProjectSetImportTask;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public TeamProjectReference createTeamProjectReference() {
		TeamProjectReferenceImpl teamProjectReference = new TeamProjectReferenceImpl();
		return teamProjectReference;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public CopyCustomTasksTask createCopyCustomTasksTask() {
		CopyCustomTasksTaskImpl copyCustomTasksTask = new CopyCustomTasksTaskImpl();
		return copyCustomTasksTask;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public ProfilesTasksPackage getProfilesTasksPackage() {
		return (ProfilesTasksPackage) getEPackage();
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @deprecated
	 * @generated
	 */
	@Deprecated
	public static ProfilesTasksPackage getPackage() {
		return ProfilesTasksPackage.eINSTANCE;
	}

}
