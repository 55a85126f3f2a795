/*
 * Checks the address in values[0] and asks the launcher to send a password restore mail to it,
 * returning the launcher's result.
 */
package de.ixveza.eclipse.launcher.pages.handler.loginPage;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.Messages;
import de.ixveza.eclipse.launcher.pages.handler.SimpleActionHandler;
import de.ixveza.eclipse.launcher.utils.MessageType;
import de.ixveza.eclipse.launcher.validator.EmailValidator;

/**
* User clicks the "restore password" icon to send the appropriate email
*/
public class RestorePasswordHandler extends SimpleActionHandler {

	@Override
	public Object action(Launcher launcher, String action, String... values) {
		String email = values[0];

		if (!EmailValidator.validateEMail(email)) {
			// The message type here is ERROR rather than VALIDATION_ERROR, and old validation
			// messages are not cleared on either path.
			return launcher.showMessage(MessageType.ERROR, Messages.getString("AuthPage.NoValidMailAddress"), email); //$NON-NLS-1$
		}
		return launcher.restorePassword(email);
	}

}
