/*
 * Start-up work as a JavaFX Task: once license version 1.2 is accepted, it disables online
 * synchronization unless already set, then runs single sign-on if the configuration enables auto
 * login.
 */
package de.ixveza.eclipse.launcher.tasks;

import de.ixveza.eclipse.launcher.EclipseSynchronizerManager;
import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.communication.sso.SingleSignOnManager;

import javafx.concurrent.Task;

public class OnLauncherStart extends Task<Void> {

	private Launcher launcher;

	public OnLauncherStart(Launcher launcher) {
		this.launcher = launcher;
	}

	@Override
	protected Void call() throws Exception {
		if (!launcher.getModel().isLicenseAccepted("1.2")) {
			return null; // nothing to do until license version 1.2 has been accepted
		}

		EclipseSynchronizerManager eclipseSynchronizerManager = new EclipseSynchronizerManager();
		eclipseSynchronizerManager.disableEclipseOnlineSynchronizationIfNotSet();

		// Exceptions from either step propagate out of call and fail the task.
		if (launcher.getConfiguration().isSSOAutoLoginEnabled()) {
			SingleSignOnManager singleSignOnManager = new SingleSignOnManager(launcher);
			singleSignOnManager.handleSingleSignOn();
		}

		return null;
	}
}
