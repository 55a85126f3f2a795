/*
 * Launches a profile, optionally for a category, except for the special browse profile, which
 * opens a web page.
 */
package de.ixveza.eclipse.launcher.pages.handler.startPage;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.pages.Page;
import de.ixveza.eclipse.launcher.pages.handler.ProfileActionHandler;
import de.ixveza.eclipse.launcher.utils.ProfileUtils;

/**
 * User clicked launch profile, also handles the category launch (e.g work)
 */
public class LaunchHandler extends ProfileActionHandler<Page<?>> {
	@Override
	public Object action(Profile profile, Page<?> page, String action, String... values) {
		// The profile must not be null, since its id is read here.
		if (ProfileUtils.CUSTOM_PROFILE_BROWSE_PROFILES_ID.equals(profile.getId())) {
			Launcher launcher = page.getLauncher();
			// The URL is built from the communication server and port, the application filter path
			// and "/ehub".
			launcher.browse("http://" + launcher.getCommunicationServerAndPort() + "/" + launcher.getApplicationFilterPath() + "/ehub"); //$NON-NLS-1$
			return null;
		}

		String category = null;
		// A category is read only when exactly two values arrive; for ["x", "work"] it is "work",
		// while one or three values leave it null.
		if (values.length == 2) {
			category = values[1];
		}

		return page.getLauncher().launch(profile, category);
	}

}
