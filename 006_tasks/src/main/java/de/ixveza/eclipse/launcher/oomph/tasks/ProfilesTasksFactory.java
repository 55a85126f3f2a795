package de.ixveza.eclipse.launcher.oomph.tasks;

import de.ixveza.eclipse.launcher.oomph.tasks.impl.ProfilesTasksFactoryImpl;

import org.eclipse.emf.ecore.EFactory;

/**
 * EMF factory for the profiles task classes; eINSTANCE comes from ProfilesTasksFactoryImpl.init().
 * ProfilesPerformer calls createFailTask for a fresh end task on each perform call.
 */
public interface ProfilesTasksFactory extends EFactory {
	/**
	 * The singleton instance of the factory.
	 */
	ProfilesTasksFactory eINSTANCE = ProfilesTasksFactoryImpl.init();

	/**
	 * Returns a new object of class '<em>P2 Task</em>'.
	 */
	ProfilesP2Task createProfilesP2Task();

	/**
	 * Returns a new object of class '<em>Eclipse Ini Task</em>'.
	 */
	ProfilesEclipseIniTask createProfilesEclipseIniTask();

	/**
	 * Returns a new object of class '<em>Fail Task</em>'.
	 */
	FailTask createFailTask();

	/**
	 * Returns a new object of class '<em>Build Workspace Task</em>'.
	 */
	BuildWorkspaceTask createBuildWorkspaceTask();

	/**
	 * Returns a new object of class '<em>Project Set Import Task</em>'.
	 */
	ProfilesProjectSetImportTask createProfilesProjectSetImportTask();

	/**
	 * Returns a new object of class '<em>Team Project Reference</em>'.
	 */
	TeamProjectReference createTeamProjectReference();

	/**
	 * Returns a new object of class '<em>Copy Custom Tasks Task</em>'.
	 * 
	 * @return a new object of class '<em>Copy Custom Tasks Task</em>'.
	 */
	CopyCustomTasksTask createCopyCustomTasksTask();

	/**
	 * Returns the package supported by this factory.
	 */
	ProfilesTasksPackage getProfilesTasksPackage();

}
