/*
 * Polls the Che server every five seconds until cancelled and mirrors its workspaces into the
 * launcher's profile list. Each round fetches the remote workspaces; a CheRuntimeException marks
 * the server as not running instead of ending the loop. synchronize then posts work to the JavaFX
 * application thread: with the server down, Che profiles fall back to INSTALLED; with it up, each
 * workspace becomes a profile through the model and Che profiles not among them are marked
 * deleted; the page is refreshed in both cases. Any other exception, including an interrupt during
 * the sleep, ends the task.
 */
package de.ixveza.eclipse.launcher.che;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.che.exception.CheRuntimeException;
import de.ixveza.eclipse.launcher.che.server.CheWorkspace;
import de.ixveza.eclipse.launcher.che.util.CheUtils;
import de.ixveza.eclipse.launcher.model.Category;
import de.ixveza.eclipse.launcher.model.Model;
import de.ixveza.eclipse.launcher.model.Profile;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;

import javafx.application.Platform;
import javafx.concurrent.Task;

public class CheWorkspaceDiscoveryTask extends Task<Void> {

	private final Launcher launcher;

	public CheWorkspaceDiscoveryTask(Launcher launcher) {
		this.launcher = launcher;
	}

	@Override
	protected Void call() throws Exception {
		try {
			// Cancellation is checked once per round; cancelling during the sleep interrupts it,
			// and the exception is handled by the outer catch.
			while (!isCancelled()) {
				boolean serverRunning = false;
				try {
					discover();
					serverRunning = true;
				} catch (CheRuntimeException e) {
					launcher.log(Level.FINE, "Failed to communicate with Che server", e);
				}
				// Read whether or not the fetch succeeded; when it failed, synchronize ignores the
				// collection and uses only serverRunning.
				Collection<CheWorkspace> workspaces = launcher.getCheManagement().getServer().getWorkspaces();
				synchronize(workspaces, serverRunning);
				Thread.sleep(5000);
			}
		} catch (Exception e) {
			launcher.log(Level.WARNING, "CheDiscovery task encountered an error and will be stopped", e);
		}
		return null;
	}

	private void discover() {
		launcher.getCheManagement().getServer().fetchRemoteWorkspaces();
	}

	/**
	 * Synchronize local profile list to remotely available Che workspaces.
	 */
	private void synchronize(Collection<CheWorkspace> workspaces, boolean serverRunning) {
		// Profiles and the page are changed only on the JavaFX application thread; the collection
		// and flag are captured for the later run.
		Platform.runLater(new Runnable() {

			@Override
			public void run() {
				if (!serverRunning) {
					for (Profile profile : launcher.getProfiles()) {
						if (CheUtils.isCheProfile(profile)) {
							profile.setState(Profile.State.INSTALLED);
							// Visibility follows the Che management setting in the launcher
							// configuration.
							profile.setVisible(launcher.getConfiguration().isCheManagmentIsEnabled());
						}
					}

				} else {
					List<Profile> availableCheProfiles = new ArrayList<>();
					for (CheWorkspace cheWorkspace : workspaces) {
						availableCheProfiles.add(createCheProfile(launcher, cheWorkspace));
					}
					// update existing Cloud Installer profiles that are Che
					// related, and remove all that vanished
					for (Profile profile : launcher.getProfiles()) {
						// contains relies on Profile equality, so a Che profile stays only if it
						// equals a profile the model returned for a current workspace.
						if (CheUtils.isCheProfile(profile) && !availableCheProfiles.contains(profile)) {
							// The profile is flagged as deleted, not removed from the list.
							profile.setDeleted(true);
						}
					}

				}
				getLauncher().refreshPage();
			}
		});
	}

	private Profile createCheProfile(Launcher launcher, CheWorkspace cheWorkspace) {
		Model model = launcher.getModel();
		Category[] categories = { model.getCategory(CheConstants.CHE_PROFILE_CATEGORY, true),
				model.getCategory(CheConstants.CHE_WORKSPACE_CATEGORY, true) };
		// Profiles are keyed by workspace id and placed in both Che categories.
		Profile profile = model.getProfile(cheWorkspace.getId(), true, categories);
		profile.setDisplayname(cheWorkspace.getName());
		// In MessageFormat a doubled quote yields one literal quote, so stack id "java-default"
		// gives with stack 'java-default'.
		profile.setSubline(MessageFormat.format("with stack ''{0}''", cheWorkspace.getAttributes().getStackId()));
		profile.setState(toProfileState(cheWorkspace.getStatus()));
		profile.setOnline(true);
		profile.setPrivate(true);
		profile.setOwned(true);
		profile.setVisible(launcher.getConfiguration().isCheManagmentIsEnabled());
		return profile;
	}

	private Profile.State toProfileState(CheWorkspace.Status state) {
		// RUNNING and STOPPING both map to RUNNING, STARTING maps to INSTALL_IN_PROGRESS, and any
		// other status maps to INSTALLED.
		switch (state) {
		case RUNNING:
		case STOPPING:
			return Profile.State.RUNNING;
		case STARTING:
			return Profile.State.INSTALL_IN_PROGRESS;
		default:
			return Profile.State.INSTALLED;
		}
	}

	public Launcher getLauncher() {
		return launcher;
	}
}
