/*
 * Refreshes the start page's profiles if needed, then leaves the edit to ProfileEditActionHandler.
 */
package de.ixveza.eclipse.launcher.pages.handler.startPage;

import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.pages.StartPage;
import de.ixveza.eclipse.launcher.pages.handler.ProfileEditActionHandler;

/**
 * User clicked edit profile.
 */
public class EditHandler extends ProfileEditActionHandler<StartPage> {
	@Override
	protected Object action(Profile profile, StartPage page, String action, String... values) throws Exception {
		StartPage startPage = page;
		// Runs before the inherited edit so that it sees the refreshed profiles.
		startPage.updateProfilesIfLate();

		return super.action(profile, page, action, values);

	}
}
