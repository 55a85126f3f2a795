/*
 * Passes the selected profile to the launcher's updateFork and returns its result.
 */
package de.ixveza.eclipse.launcher.pages.handler.startPage;

import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.pages.StartPage;
import de.ixveza.eclipse.launcher.pages.handler.ProfileActionHandler;

/**
 * User clicked to update a profile.
 */
public class UpdateHandler extends ProfileActionHandler<StartPage> {

	@Override
	protected Object action(Profile profile, StartPage page, String action, String... values) throws Exception {
		return page.getLauncher().updateFork(profile);
	}

}
