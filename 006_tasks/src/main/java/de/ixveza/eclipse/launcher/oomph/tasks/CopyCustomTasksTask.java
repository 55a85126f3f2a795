/*
 * Setup task type with constants naming a custom-tasks annotation source and its scope detail key.
 */
package de.ixveza.eclipse.launcher.oomph.tasks;

import org.eclipse.oomph.setup.SetupTask;

public interface CopyCustomTasksTask extends SetupTask {
	String CUSTOM_TASKS_ANNOTATION = "http://ns.ixveza.de/profiles/CustomTasks";
	String CUSTOM_TASKS_SCOPE = "scope";
}
