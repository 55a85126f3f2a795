// Stand-in for Mylyn: only what the project calls.
package org.eclipse.mylyn.internal.tasks.ui;

import org.eclipse.mylyn.internal.tasks.core.TaskList;

/**
 * Mylyn Tasks in the IDE; the stand-in IDE has no task repositories, so its task list is empty.
 */
public final class TasksUiPlugin {
	private static final TaskList TASK_LIST = new TaskList();

	private TasksUiPlugin() {
	}

	public static TaskList getTaskList() {
		return TASK_LIST;
	}
}
