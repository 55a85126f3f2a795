/*
 * Progress-reporting contract: typed messages with arguments, work done, completion, and a
 * settable, readable current task name.
 */
package de.ixveza.eclipse.launcher.utils;

public interface ProgressMonitor {

	void showMessage(MessageType type, String msg, Object... arg);

	void workDone(double workDone);

	void done();

	double getProgress();

	void setCurrentTaskName(String currentTaskName);

	String getCurrentTaskName();
}
