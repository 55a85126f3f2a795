/*
 * Sends the user to a confirmation page before a profile is deleted, so this handler never deletes
 * anything itself.
 */
package de.ixveza.eclipse.launcher.pages.handler.startPage;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.pages.DeleteConfirmationPage;
import de.ixveza.eclipse.launcher.pages.StartPage;
import de.ixveza.eclipse.launcher.pages.handler.ProfileActionHandler;

/**
 * User clicked delete profile.
 */
public class DeleteHandler extends ProfileActionHandler<StartPage> {
	@Override
	protected Object action(Profile profile, StartPage page, String action, String... values) throws Exception {
		// Without a selected profile nothing happens and null is returned.
		if (profile != null) {
			Launcher launcher = page.getLauncher();
			//switch to delete confirmation page
			DeleteConfirmationPage confirmationPage = launcher.getPage(DeleteConfirmationPage.class);
			// The profile is set on the page before the switch, so it shows the profile to be
			// confirmed.
			confirmationPage.setProfile(profile);
			return launcher.switchPage(confirmationPage);
		}

		return null;
	}
}
