/*
 * Dispatches account-page actions named by parameters[0]: showing the disabled-account or
 * reactivation pages, confirming reactivation or disabling, and going back to the terms page. Each
 * confirmation starts a background Task through the launcher. That task runs the server request
 * and updates the session account, and it reports failures with showError instead of throwing.
 * Whatever the action, validation messages are cleared afterwards and true is returned.
 */
package de.ixveza.eclipse.launcher.pages.handler;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.Messages;
import de.ixveza.eclipse.launcher.pages.AccountDisabledPage;
import de.ixveza.eclipse.launcher.pages.AccountReactivatePage;
import de.ixveza.eclipse.launcher.pages.StartPage;
import de.ixveza.eclipse.launcher.pages.TermsUpdatedPage;
import de.ixveza.eclipse.launcher.pages.handler.licensePage.TermsUpdatedHandler;

import java.time.LocalDate;

import javafx.concurrent.Task;

/**
 * Account page handler
 */
public class AccountHandler extends SimpleActionHandler {
	@Override
	public Object action(final Launcher launcher, final String id, final String... parameters) {
		if ("showAccountDisabledInfos".equals(parameters[0])) {
			launcher.internallyGetPage(AccountDisabledPage.class).activate();
		}
		if ("reactivate".equals(parameters[0])) {
			launcher.internallyGetPage(AccountReactivatePage.class).activate();
		}
		// This is a separate check from the two above, but parameters[0] can equal only one of
		// these strings, so at most one branch runs per call. Reactivation is followed by
		// accepting the terms through TermsUpdatedHandler and a return to the start page.
		if ("confirmReactivate".equals(parameters[0])) {
			confirmReactivation(launcher);
			new TermsUpdatedHandler().licenseAccepted(launcher);
			launcher.internallyGetPage(StartPage.class).activate();
		}
		else if ("confirmDisable".equals(parameters[0])) {
			confirmDeactivation(launcher);
			// Disabling the account is also recorded in the model as declined terms before the
			// start page is shown.
			launcher.getModel().setTermsDeclined(true);
			launcher.internallyGetPage(StartPage.class).activate();
		}
		else if ("back".equals(parameters[0])) {
			launcher.internallyGetPage(TermsUpdatedPage.class).activate();
		}
		// Runs for every value of parameters[0], including unknown ones, which otherwise do
		// nothing.
		launcher.clearValidationMessages();
		return true;
	}

	private void confirmReactivation(Launcher launcher) {
		launcher.start(new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				try {
					launcher.getRequestFactory().createAccountReactivationRequest().execute();
					// The local acceptance flag is set only when execute returns without throwing;
					// on an exception the account stays unchanged and the error is shown.
					launcher.getModel().getSession().getAccount().setRecentIxvezaTermsAndPrivacyPolicyAccepted(true);
				}
				catch (Exception e) {
					launcher.showError(Messages.getString("Account.Reactivate.Error"), e);
				}
				return null;
			}
		}, false);
	}
	
	private void confirmDeactivation(final Launcher launcher) {
		launcher.start(new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				try {
					// Disable directly to have an up-to-date model / UI
					launcher.getModel().getSession().getAccount().setDeleteDate(LocalDate.now().plusDays(30));
					// Both dates are set before any request runs, e.g. disabled today and deleted
					// 30 days later, so the local account keeps them even if the mark-for-deletion
					// request fails.
					launcher.getModel().getSession().getAccount().setDisabledDate(LocalDate.now());
					
					launcher.getRequestFactory().createMarkAccountForDeletionRequest().execute();
					
					// Update the model afterwards with validated data
					launcher.getRequestFactory().createGetAccountDisabledDetailsRequest().execute();
				}
				catch (Exception e) {
					launcher.showError(Messages.getString("Account.Disable.Error"), e);
				}
				return null;
			}
		}, false);
	}
}
