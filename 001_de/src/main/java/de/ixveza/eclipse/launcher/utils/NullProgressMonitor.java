/*
 * A ProgressMonitor that ignores every message and progress update, always reports zero progress,
 * and names its own class as the task.
 */
package de.ixveza.eclipse.launcher.utils;

public class NullProgressMonitor implements ProgressMonitor {

	public void showMessage(MessageType type, String message, Object... parameters) {
	}

	public void workDone(double percentage) {
	}

	public void done() {
	}

	public double getProgress() {
		return 0;
	}

	public void setCurrentTaskName(String taskName) {
	}

	public String getCurrentTaskName() {
		// Any name passed to setCurrentTaskName is not kept.
		return NullProgressMonitor.class.getSimpleName();
	}

}
