package de.ixveza.eclipse.launcher.setup;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.utils.MessageType;

import java.util.logging.Level;

/**
 * Default implementation of {@link SetupListener}.
 */
public class LauncherSetupListener implements SetupListener {
	/**
	 * Every callback is forwarded to this launcher.
	 */
	private final Launcher launcher;

	/**
	 * Constructor.
	 * @param launcher the launcher using this listener
	 */
	public LauncherSetupListener(Launcher launcher) {
		this.launcher = launcher;
	}

	/**
	 * Handle non-fatal inconsistency found during setup
	 * @param message problem description to be reported
	 */
	protected void warning(String message) {
		// Non-fatal problems are only logged, never shown to the user.
		log(Level.WARNING, message);
	}

	@Override
	public void refreshUI() {
		getLauncher().refreshPage();
	}

	/**
	 * This is not part of SetupListener; subclasses use it to report internal errors through the
	 * launcher.
	 */
	protected void showInternalError(String details, Object... parameters) {
		getLauncher().showInternalError(details, parameters);
	}

	@Override
	public void showError(String details, Object... parameters) {
		getLauncher().showError(details, parameters);
	}

	@Override
	public void showMessage(MessageType type, String messageTemplate, Object... parameters) {
		getLauncher().showMessage(type, messageTemplate, parameters);
	}

	/*
	 * Callbacks of a profile's installation. By default they are only logged; subclasses show
	 * them to the user.
	 */

	public void installationStarted(Profile profile, String eclipsePath, String workspacePath) {
		log(Level.FINE, "Setup started for profile {0}", profile.getId());
	}

	public void installationSuccess(Profile profile, String status, int missingRequirements) {
		log(Level.FINE, "Setup of profile {0} succeeded with status {1}", profile.getId(), status);
	}

	public void installationAborted(Profile profile, String reason) {
		warning("Setup of profile " + profile.getId() + " aborted: " + reason);
	}

	public void installationCancelled(Profile profile) {
		log(Level.INFO, "Setup of profile {0} cancelled", profile.getId());
	}

	public void installationFailed(Profile profile, int errorCode, Throwable ex) {
		log(Level.SEVERE, "Setup of profile {0} failed with error code {1}", profile.getId(), errorCode, ex);
	}

	public void internalInstallationError(Profile profile, Throwable ex) {
		log(Level.SEVERE, "Internal error during setup of profile {0}", profile.getId(), ex);
	}

	public void profileDownloadError(Profile profile, Exception e) {
		log(Level.SEVERE, "Download of profile {0} failed", profile.getId(), e);
	}

	public void profileUnavailable(Profile profile, Exception cause) {
		log(Level.SEVERE, "No setup file for profile {0}", profile.getId(), cause);
	}

	public void startupError(Profile profile, Throwable ex) {
		log(Level.SEVERE, "Setup of profile {0} could not be started", profile.getId(), ex);
	}

	protected void showProgress(Profile profile, double progress) {
		log(Level.FINEST, "Setup progress of profile {0}: {1}", profile.getId(), progress);
	}

	/**
	 * Write a log message
	 * @param level log level
	 * @param message message to log
	 * @param parameters message parameter
	 */
	protected void log(Level level, String message, Object... parameters) {
		getLauncher().log(level, message, parameters);
	}
	
	/**
	 * @return the launcher
	 */
	protected Launcher getLauncher() {
		return launcher;
	}
}
