/*
 * Opens the create profile page from the page the user is on.
 */
package de.ixveza.eclipse.launcher.pages.handler.startPage;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.pages.CreateProfilePage;
import de.ixveza.eclipse.launcher.pages.handler.SimpleActionHandler;

/**
 * User clicked create new profile.
 */
public class CreateHandler extends SimpleActionHandler {
	@Override
	public Object action(Launcher launcher, String action, String... values) {
		CreateProfilePage createProfilePage = launcher.getPage(CreateProfilePage.class);
		// The current page is stored as the cancel page before activation, so the create page
		// already holds it when it opens.
		createProfilePage.setCancelPage(launcher.getCurrentPage());
		return createProfilePage.activate();
	}
}
