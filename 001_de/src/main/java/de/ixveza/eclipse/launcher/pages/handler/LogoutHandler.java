/*
 * Logs out through the launcher's communication, then activates the login page and returns that
 * activation's result.
 */
package de.ixveza.eclipse.launcher.pages.handler;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.pages.LoginPage;

public class LogoutHandler extends SimpleActionHandler {

	@Override
	public Object action(Launcher launcher, String id, String... args) {
		launcher.getCommunication().logout();
		return launcher.getPage(LoginPage.class).activate();
	}

}
