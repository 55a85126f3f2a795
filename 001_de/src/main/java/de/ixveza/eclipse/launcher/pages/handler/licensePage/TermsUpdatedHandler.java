/*
 * Routes the updated-terms buttons by the first parameter. Accepting records the license, reports
 * the acceptance in a background task and opens the start page. Declining and going back each
 * switch to their own page. Validation messages are cleared and true is returned in every case.
 */
package de.ixveza.eclipse.launcher.pages.handler.licensePage;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.Messages;
import de.ixveza.eclipse.launcher.pages.StartPage;
import de.ixveza.eclipse.launcher.pages.TermsUpdateDeclinedPage;
import de.ixveza.eclipse.launcher.pages.TermsUpdatedPage;

import javafx.concurrent.Task;

public class TermsUpdatedHandler extends LicenseHandler {

	@Override
	public Object action(final Launcher launcher, final String id, final String... parameters) {
		if ("acceptUpdate".equals(parameters[0])) {
			licenseAccepted(launcher);
			reportAcceptedTerms(launcher);
			launcher.getPage(StartPage.class).activate();
		} else if ("declineUpdate".equals(parameters[0])) {
			launcher.internallyGetPage(TermsUpdateDeclinedPage.class).activate();
		} else if ("back".equals(parameters[0])) {
			launcher.internallyGetPage(TermsUpdatedPage.class).activate();
		}
		// This also runs for an unrecognised parameter, so an unknown button still clears the
		// messages and returns true.
		launcher.clearValidationMessages();

		return true;
	}

	private void reportAcceptedTerms(final Launcher launcher) {
		launcher.start(new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				try {
					// The account flag is set only if the request does not throw; a failure shows
					// an error and leaves the flag as it was.
					launcher.getRequestFactory().createAccountReactivationRequest().execute();
					launcher.getModel().getSession().getAccount().setRecentIxvezaTermsAndPrivacyPolicyAccepted(true);
				} catch (Exception e) {
					launcher.showError(Messages.getString("Account.Reactivate.Error"), e);
				}
				return null;
			}
		}, false);
	}
}
