/*
 * Turns setup and installation callbacks for a profile into launcher output: localized error and
 * info dialogs, warnings, log entries and progress updates. Each callback looks up a message with
 * Messages.getString, or passes a message key straight to the launcher, and supplies the profile's
 * display name (sometimes also its id, a reason or a count) as format arguments. Output goes
 * through the inherited showMessage, showError, showInternalError and log helpers, or through the
 * launcher returned by getLauncher(). The class declares no fields of its own.
 */
package de.ixveza.eclipse.launcher.setup;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.Messages;
import de.ixveza.eclipse.launcher.communication.OomphCommunicationInterface;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.utils.MessageType;

import java.util.logging.Level;

public class ProfileSetupListener extends LauncherSetupListener {

	public ProfileSetupListener(Launcher launcher) {
		super(launcher);
	}

	@Override
	public void installationAborted(Profile profile, String reason) {
		showMessage(MessageType.ERROR, Messages.getString("Setup.MessageInstallationAborted"),
				profile.getDisplayname(), reason);
	}

	@Override
	public void installationCancelled(Profile profile) {
		showMessage(MessageType.INFO, Messages.getString("Setup.MessageInstallationCancelled"),
				profile.getDisplayname());
	}

	@Override
	public void installationFailed(Profile profile, int errorCode, Throwable ex) {
		// A missing profile location or name shares the generic failure message, which takes the
		// display name and id. A read-only directory has its own message that takes only the
		// display name.
		switch (errorCode) {
		case OomphCommunicationInterface.ERROR_NO_PROFILE_LOCATION:
			/* fall through */
		case OomphCommunicationInterface.ERROR_NO_PROFILE_NAME:
			showMessage(MessageType.ERROR, Messages.getString("Setup.MessageInstallationFailed"),
					profile.getDisplayname(), profile.getId());
			break;
		case OomphCommunicationInterface.ERROR_DIRECTORY_READONLY:
			showMessage(MessageType.ERROR, Messages.getString("Setup.MessageInstallationFailedReadOnly"),
					profile.getDisplayname());
			break;
		// Unrecognized error codes also get the generic failure message, and additionally the
		// launcher's current offline message when it is offline or filtering executable downloads.
		default:
			showMessage(MessageType.ERROR, Messages.getString("Setup.MessageInstallationFailed"),
					profile.getDisplayname(), profile.getId());
			Launcher launcher = getLauncher();
			if (!launcher.isOnline() || launcher.isFilteringExecutableDownloads()) {
				launcher.showCurrentOfflineMessage();
			}
		}
	}

	@Override
	public void installationStarted(Profile profile, String eclipsePath, String workspacePath) {
		// The profile id fills the "setup file" placeholder {1}.
		log(Level.FINE, "Setup started for profile {0} from setup file {1} with eclipse path {2} and workspace path {3}",
				profile.getDisplayname(), profile.getId(), eclipsePath, workspacePath);
	}

	@Override
	public void installationSuccess(Profile profile, String status, int missingRequirements) {
		log(Level.FINE, "Setup of profile {0} succeeded with status {1} and {2} missing requirements",
				profile.getDisplayname(), status, missingRequirements);
		// A nonzero missingRequirements count takes precedence, so the status is never reported as
		// a warning when plug-ins are missing.
		if(missingRequirements != 0) {
			String requirements;
			// -1 gives "some plug-ins", 1 gives "one plug-in", and any other count is formatted as
			// a number, e.g. 3 gives "3 plug-ins".
			switch(missingRequirements) {
				case -1: requirements = "some plug-ins";
				break;
				case 1: requirements = "one plug-in";
				break;
				default: requirements = String.format("%s plug-ins", missingRequirements);
			}
			// showWarning receives the message key itself, not a string already resolved through
			// Messages.
			getLauncher().showWarning("Setup.MessageInstallationIncomplete", //$NON-NLS-1$
					new Object[] { profile.getDisplayname(), requirements });
		} else if(status != null && !"OK".equals(status)) { //$NON-NLS-1$
			getLauncher().showWarning("Setup.MessageInstallationWarnings", //$NON-NLS-1$
					new Object[] { profile.getDisplayname() });
		}
	}

	@Override
	public void internalInstallationError(Profile profile, Throwable ex) {
		showInternalError(Messages.getString("Setup.InternalErrorDuringInstallation"), profile.getDisplayname(), ex);
	}

	@Override
	public void profileDownloadError(Profile profile, Exception e) {
		showError(Messages.getString("Setup.ErrorProfileDownloadFailed"), profile.getDisplayname(), e);
	}

	@Override
	public void profileUnavailable(Profile profile, Exception cause) {
		showError(Messages.getString("Setup.ErrorNoSetupFile"), profile.getDisplayname(), cause);
	}

	@Override
	protected void showProgress(Profile profile, double progress) {
		getLauncher().showProgress(profile, progress);
	}

	@Override
	public void startupError(Profile profile, Throwable ex) {
		showInternalError(Messages.getString("Setup.InternalErrorStartingSetup"), profile.getDisplayname(), ex);
	}
}
