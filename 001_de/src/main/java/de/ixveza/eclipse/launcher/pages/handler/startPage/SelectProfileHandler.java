/*
 * Turns a user-chosen path into the next page. The path is validated first, and a failed status
 * becomes a validation message chosen by status and login state. A valid path is handled by its
 * type: online profiles are added in a background task before the install page opens, local paths
 * open the page in create mode, and import paths go to profile import. The tab given to setTab is
 * used in the create and import cases.
 */
package de.ixveza.eclipse.launcher.pages.handler.startPage;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.behavior.PageNavigationManagement;
import de.ixveza.eclipse.launcher.che.util.CheUtils;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.model.ProfilesTab;
import de.ixveza.eclipse.launcher.pages.CheInstallationPage;
import de.ixveza.eclipse.launcher.pages.CreateEditInstallPage;
import de.ixveza.eclipse.launcher.pages.handler.SimpleActionHandler;
import de.ixveza.eclipse.launcher.utils.MessageType;
import de.ixveza.eclipse.launcher.validator.PathValidator;

import java.io.File;
import java.util.concurrent.FutureTask;

import javafx.concurrent.Task;

public class SelectProfileHandler extends SimpleActionHandler {

	/**
	 * Tab that created or imported profiles go into; it is null until setTab is called and is
	 * reused for later selections.
	 */
	private ProfilesTab tab;

	@Override
	public Object action(final Launcher launcher, final String id, final String... parameters) throws Exception {
		String selectedPath = parameters[0];
		return selectProfile(launcher, selectedPath);
	}

	public Object selectProfile(final Launcher launcher, final String selectedPath) throws Exception {
		PathValidator pathValidator = new PathValidator(launcher);
		pathValidator.validatePath(selectedPath, true);
		PathValidator.Status status = pathValidator.getStatus();
		if (!status.equals(PathValidator.Status.OK)) {
			String messageKey = getStatusMessageKey(status, launcher.isSessionLoggedIn());
			return launcher.showMessage(MessageType.VALIDATION_ERROR, messageKey, selectedPath);
		}
		// Reached only for a valid path, so errors from earlier attempts are removed.
		launcher.clearValidationMessages();
		CreateEditInstallPage createEditInstallPage = launcher.getPage(CreateEditInstallPage.class);
		switch (pathValidator.getType()) {
		case ONLINE:
			String profileId = pathValidator.getProfilesId();
			// Installer profiles skip adding the profile and go straight to the installation page.
			if (CheUtils.isCheInstallerProfile(profileId)) {
				return CheInstallationPage.getInstallationPage(launcher).activate();
			}
			createEditInstallPage.setCurrentMode(CreateEditInstallPage.Mode.INSTALL);
			return selectOnlineProfile(launcher, profileId, createEditInstallPage);
		case LOCAL:
			// Clearing the selection stops a profile from an earlier online choice from carrying
			// over into create mode.
			createEditInstallPage.setSelectedProfile(null);
			createEditInstallPage.setTab(tab);
			createEditInstallPage.setCurrentMode(CreateEditInstallPage.Mode.CREATE);
			createEditInstallPage.setEclipsePath(selectedPath);
			break;
		case IMPORT:
			return new PageNavigationManagement(launcher).importProfile(new File(selectedPath), tab);
		default:
			break;
		}
		return createEditInstallPage.activate();
	}

	/**
	 * The FutureTask is returned at once; the page is activated in succeeded, so it opens only if
	 * adding the profile did not throw.
	 */
	private FutureTask<Boolean> selectOnlineProfile(final Launcher launcher, final String profileId, final CreateEditInstallPage createEditInstallPage) {
		return launcher.start(new Task<Boolean>() {

			@Override
			protected Boolean call() throws Exception {
				Profile profile = launcher.addOnlineProfile(profileId);
				createEditInstallPage.setSelectedProfile(profile);
				return true;
			}

			@Override
			protected void succeeded() {
				super.succeeded();
				createEditInstallPage.activate();
			}

		});
	}

	private String getStatusMessageKey(final PathValidator.Status status, final boolean userLoggedIn) {
		switch (status) {
		case PROFILE_NOT_FOUND:
			return "CreateProfilePage.ProfileNotFound";
		case PROFILE_NOT_AUTHORIZED:
			// A forbidden profile gets a different message depending on whether the user is logged
			// in.
			return userLoggedIn ? "HTTPListener.ErrorReadProfileForbiddenLoggedIn" : "HTTPListener.ErrorReadProfileForbiddenNotLoggedIn";
		case PATH_NOT_VALID:
			return "CreateProfilePage.PathNotValid";
		case PROFILE_ACCESS_ERROR:
			return "CreateProfilePage.ProfileAccessError";
		default:
			return "CreateProfilePage.PathNotValid";
		}

	}

	public void setTab(final ProfilesTab tabIn) {
		tab = tabIn;
	}

}
