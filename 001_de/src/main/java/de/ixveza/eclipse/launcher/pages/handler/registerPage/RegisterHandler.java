/*
 * Reads the address, password and an optional user name, validates the address, then clears
 * validation messages and passes all three to the launcher's register.
 */
package de.ixveza.eclipse.launcher.pages.handler.registerPage;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.Messages;
import de.ixveza.eclipse.launcher.pages.handler.SimpleActionHandler;
import de.ixveza.eclipse.launcher.utils.MessageType;
import de.ixveza.eclipse.launcher.validator.EmailValidator;

/**
 * Handler responsible for registration of a user 
 */
public class RegisterHandler extends SimpleActionHandler {

	@Override
	public Object action(Launcher launcher, String action, String... values) {
		String email = values[0];
		String password = values[1];
		// With only two values the user name stays empty rather than null; values[0] and values[1]
		// must always be present.
		String username = "";

		if (values.length >= 3) {
			username = values[2];
		}

		// On an invalid address registration is skipped and the message gets the address as its
		// argument.
		if (!EmailValidator.validateEMail(email)) {
			return launcher.showMessage(MessageType.VALIDATION_ERROR, Messages.getString("AuthPage.NoValidMailAddress"), email); //$NON-NLS-1$
		}

		launcher.clearValidationMessages();

		return launcher.register(email, password, username);
	}
}
