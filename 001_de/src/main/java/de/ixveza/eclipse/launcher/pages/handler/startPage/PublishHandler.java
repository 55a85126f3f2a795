/*
 * Publishes the selected profile, first sending a user who is not logged in to the register page.
 */
package de.ixveza.eclipse.launcher.pages.handler.startPage;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.pages.RegisterPage;
import de.ixveza.eclipse.launcher.pages.StartPage;
import de.ixveza.eclipse.launcher.pages.handler.ProfileActionHandler;

/**
 * User clicked publish profile.
 */
public class PublishHandler extends ProfileActionHandler<StartPage> {
	@Override
	protected Object action(Profile profile, StartPage page, String action, String... values) throws Exception {
		if (profile != null) {
			Launcher launcher = page.getLauncher();
			// The profile is kept on the page while the user registers.
			if (!launcher.getModel().getSession().isLoggedIn()) {
				page.setPublishingProfile(profile);
				return launcher.getPage(RegisterPage.class).activate();
			}

			return page.getLauncher().publish(profile);
		}
		// A null profile does nothing and returns true.
		return true;
	}

}
