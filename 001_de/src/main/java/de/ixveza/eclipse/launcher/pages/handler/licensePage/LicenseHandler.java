/*
 * Handles the license page buttons by branching on the button name in the first value. Accepting
 * needs both checkboxes ticked; it then stores the license version in the model, moves to a start
 * page and tracks the conversion. Declining shows the second license page, declineQuit quits the
 * launcher, and back returns to the first license page.
 */
package de.ixveza.eclipse.launcher.pages.handler.licensePage;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.Messages;
import de.ixveza.eclipse.launcher.pages.LicensePage;
import de.ixveza.eclipse.launcher.pages.LicensePage2;
import de.ixveza.eclipse.launcher.pages.Page;
import de.ixveza.eclipse.launcher.pages.StartPage;
import de.ixveza.eclipse.launcher.pages.StartPageEmpty;
import de.ixveza.eclipse.launcher.pages.handler.SimpleActionHandler;
import de.ixveza.eclipse.launcher.utils.MessageType;
import de.ixveza.eclipse.launcher.utils.ProfileUtils;

import java.util.concurrent.Future;

/**
 * User clicked accept or decline license.
 */
public class LicenseHandler extends SimpleActionHandler {
	/**
	 * Current version of the license.
	 */
	public static final String LICENSE_VERSION = "1.0"; //$NON-NLS-1$

	@Override
	public Object action(Launcher launcher, String action, String... values) {
		// An unknown button name matches no branch and still clears messages and returns true.
		if ("accept".equals(values[0])) { //$NON-NLS-1$
			// Boolean.parseBoolean gives false for null or for any text other than "true" (case
			// ignored), so an empty checkbox value counts as unchecked.
			boolean acceptDP = Boolean.parseBoolean(values[1]);
			boolean acceptTnC = Boolean.parseBoolean(values[2]);

			if (acceptDP && acceptTnC) {
				licenseAccepted(launcher);
				// Tracking runs only after the license version is stored and the next page is
				// triggered; the returned Future is not awaited.
				launcher.getConversionTrackingHandler().track();
			} else {
				// This early return skips clearValidationMessages, so the new validation error
				// stays visible.
				return launcher.showMessage(MessageType.VALIDATION_ERROR, Messages.getString("LicenseHandler.TermsNotChecked"));
			}
		} else if ("decline".equals(values[0])) { //$NON-NLS-1$
			launcher.getPage(LicensePage2.class).activate();
		} else if ("declineQuit".equals(values[0])) { //$NON-NLS-1$
			launcher.quit();
		} else if ("back".equals(values[0])) { //$NON-NLS-1$
			launcher.getPage(LicensePage.class).activate();
		}

		launcher.clearValidationMessages();

		return true;
	}

	/**
	 * Accepts the license for the model and triggers the next page.
	 */
	public Future<? extends Page<?>> licenseAccepted(Launcher launcher) {
		launcher.getModel().setLicenseAccepted(LICENSE_VERSION);

		// StartPage opens only if some profile exists and not all of them are custom; an empty
		// list or only custom profiles lead to StartPageEmpty.
		if (launcher.getModel().getProfiles().size() != 0 && !ProfileUtils.isOnlyCustomProfilesAvailable(launcher)) {
			return launcher.getPage(StartPage.class).activate();
		} else {
			return launcher.getPage(StartPageEmpty.class).activate();
		}
	}
}
