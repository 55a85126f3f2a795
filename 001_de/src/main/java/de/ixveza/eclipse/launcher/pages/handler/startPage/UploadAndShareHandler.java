/*
 * Applies the sharing form to a profile and uploads it to the hub. A disabled account stops
 * everything and returns false. The parameters are display name, tags, destination, visibility
 * and, for shared visibility, group members; all are written to the profile before the destination
 * is checked. Without a login, the upload is queued and the register page opens. Otherwise an
 * outer task disables the page, waits for the upload, then either restores the page or goes to the
 * start page.
 */
package de.ixveza.eclipse.launcher.pages.handler.startPage;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.pages.AbstractProfileDetailsPage;
import de.ixveza.eclipse.launcher.pages.Page;
import de.ixveza.eclipse.launcher.pages.RegisterPage;
import de.ixveza.eclipse.launcher.pages.StartPage;
import de.ixveza.eclipse.launcher.pages.handler.SimpleActionHandler;
import de.ixveza.eclipse.launcher.tasks.UploadProfileTask;

import java.time.LocalDate;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javafx.concurrent.Task;

public class UploadAndShareHandler extends SimpleActionHandler {

	public static final String DESTINATION_IXVEZA_HUB = "IXVEZA_HUB";
	public static final String DESTINATION_EXPORT_TO_FILE = "EXPORT_FILE";
	/**
	 * Set only by the constructor; if it is null, all edits are skipped and true is returned.
	 */
	private Profile profile;

	public UploadAndShareHandler(final Profile selectedProfile) {
		profile = selectedProfile;
	}

	@Override
	public Object action(final Launcher launcher, final String id, final String... parameters) throws Exception {

		LocalDate disabledDate = launcher.getModel().getSession().getAccount().getDisabledDate();
		if (disabledDate != null) {
			launcher.showAccountDisabledMessageIfNeeded();
			return false;
		}

		if (profile != null) {
			String displayName = parameters[0];
			profile.setDisplayname(displayName);

			String tags = parameters[1];
			profile.setTags(tags);

			String destination = parameters[2];

			// valueOf throws for a name not in Profile.Visibility, after the display name and tags
			// were already set.
			Profile.Visibility visibility = Profile.Visibility.valueOf(parameters[3]);
			profile.setVisibility(visibility);

			if (visibility == Profile.Visibility.SHARED && parameters.length > 4) {
				String groupMembers = parameters[4];
				profile.setAccessAllowedFor(groupMembers);
			}

			// TODO: Foundation to add EXPORT_FILE
			if (Objects.equals(destination, DESTINATION_IXVEZA_HUB)) {

				// register if user is not logged in yet
				if (!launcher.getModel().getSession().isLoggedIn()) {
					// The profile, already edited above, goes into an UploadProfileTask that is
					// passed to the start page's triggerAfterLogin before registration opens.
					launcher.getPage(StartPage.class).triggerAfterLogin(new UploadProfileTask(launcher, profile, false, true));
					return launcher.getPage(RegisterPage.class).activate();
				}

				return launcher.start(new Task<Void>() {
					@Override
					protected Void call() throws Exception {
						// Page changes run in separate tasks started with true, while the outer
						// task waits on get() and blocks only its own thread.
						launcher.start(new Task<Void>() {
							@Override
							protected Void call() throws Exception {
								Page<?> currentPage = launcher.getCurrentPage();
								currentPage.setUIEnabled(false);
								currentPage.showLoadingSpinner(true);
								return null;
							}
						}, true);

						// upload profile
						boolean uploadSucceeded = false;
						try {
							launcher.upload(profile, false, true).get();
							uploadSucceeded = true;
						} catch (CancellationException | ExecutionException e) {
							// Only cancellation and execution failures are caught here; they
							// re-enable the page, resync the profile content and refresh it. An
							// InterruptedException escapes the task instead.
							uploadSucceeded = false;
							launcher.start(new Task<Void>() {
								@Override
								protected Void call() throws Exception {
									Page<?> currentPage = launcher.getCurrentPage();
									currentPage.setUIEnabled(true);
									currentPage.hideLoadingSpinner(true);
									launcher.syncProfileContent(profile);
									currentPage.refresh();
									return null;
								}
							}, true);
						}
						if (uploadSucceeded) {
							// On success, a current details page first drops its selected profile,
							// and then the start page is shown.
							if (launcher.getCurrentPage() instanceof AbstractProfileDetailsPage) {
								((AbstractProfileDetailsPage) launcher.getCurrentPage()).resetSelectedProfile();
							}
							launcher.start(new Task<Void>() {
								@Override
								protected Void call() throws Exception {
									// change to home page
									launcher.switchPage(launcher.getPage(StartPage.class));
									return null;
								}
							}, true);
						}
						return null;
					}
				}, false);
			} else {
				// Any destination other than the hub is only logged; the profile edits above are
				// kept and true is returned.
				launcher.log(Level.INFO, "Export to file was chosen as destination but is not supported yet!");
			}
		}
		return true;
	}

}
