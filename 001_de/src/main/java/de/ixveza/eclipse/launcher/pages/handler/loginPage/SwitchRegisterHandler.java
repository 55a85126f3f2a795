/*
 * Clears validation messages and activates the register page, returning the activation result.
 */
package de.ixveza.eclipse.launcher.pages.handler.loginPage;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.pages.RegisterPage;
import de.ixveza.eclipse.launcher.pages.handler.SimpleActionHandler;

/**
 * Handler responsible for switching between @see LoginPage and @see RegisterPage
 */
public class SwitchRegisterHandler extends SimpleActionHandler {

	@Override
	public Object action(Launcher launcher, String action, String... values) {

		// Clearing first keeps errors from the login form from showing on the register page.
		launcher.clearValidationMessages();

		return launcher.getPage(RegisterPage.class).activate();
	}

}
