/*
 * Checks the address in values[0] and, if it is valid, clears old validation messages and passes
 * the address and the password from values[1] to the launcher's login.
 */
package de.ixveza.eclipse.launcher.pages.handler.loginPage;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.Messages;
import de.ixveza.eclipse.launcher.pages.handler.SimpleActionHandler;
import de.ixveza.eclipse.launcher.utils.MessageType;
import de.ixveza.eclipse.launcher.validator.EmailValidator;

/**
 * User clicks the login button and triggers the login.
 */
public class LoginHandler extends SimpleActionHandler {

	@Override
	public Object action(Launcher launcher, String action, String... values) {
		String email = values[0];
		// On an invalid address the message gets the address as its argument, and the password is
		// never read.
		if (!EmailValidator.validateEMail(email)) {
			return launcher.showMessage(MessageType.VALIDATION_ERROR, Messages.getString("AuthPage.NoValidMailAddress"), email); //$NON-NLS-1$
		}
		String password = values[1];

		launcher.clearValidationMessages();

		return launcher.login(email, password);
	}
}
