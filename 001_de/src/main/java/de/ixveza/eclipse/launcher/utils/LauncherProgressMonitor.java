/*
 * Reports progress and messages to a launcher. The constructor registers a medium-priority
 * callback with the launcher's progress manager. Each accepted workDone percentage is stored and
 * passed to that callback together with the current task name, and messages are forwarded to the
 * launcher's showMessage.
 */
package de.ixveza.eclipse.launcher.utils;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.behavior.LauncherProgressManager;

public class LauncherProgressMonitor extends AbstractProgressMonitor {

	private Launcher launcher;

	private LauncherProgressManager.LauncherUIProgressCallback progressCallback;

	public LauncherProgressMonitor(Launcher launcher) {
		super();
		this.launcher = launcher;

		progressCallback = launcher.getProgressManager()
				.registerProgressForLauncherUI(LauncherProgressManager.ProgressPriority.MEDIUM);
	}

	@Override
	public void showMessage(MessageType type, String message, Object... parameters) {
		launcher.showMessage(type, message, parameters);
	}

	@Override
	public void workDone(double percentage) {
		if (!checkArgument(percentage)) {
			return;
		}

		currentProgress = percentage;
		progressCallback.progress(currentProgress, currentTaskName);
	}

}
