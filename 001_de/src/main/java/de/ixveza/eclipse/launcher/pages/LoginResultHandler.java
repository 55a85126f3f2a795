/*
 * Callback notified with the outcome of a login: success or failure.
 */
package de.ixveza.eclipse.launcher.pages;

public interface LoginResultHandler {

	void loginSuccess();
	void loginFailure();
}
