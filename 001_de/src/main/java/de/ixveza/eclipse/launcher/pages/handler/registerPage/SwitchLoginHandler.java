/*
 * Activates the login page and returns the activation result.
 */
package de.ixveza.eclipse.launcher.pages.handler.registerPage;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.pages.LoginPage;
import de.ixveza.eclipse.launcher.pages.handler.SimpleActionHandler;

public class SwitchLoginHandler extends SimpleActionHandler {
	@Override
	public Object action(Launcher launcher, String action, String... values) {
		// No validation messages are cleared before the switch.
		return launcher.getPage(LoginPage.class).activate();
	}
}
