package de.ixveza.eclipse.launcher.tasks;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.pages.LoginResultHandler;

import javafx.concurrent.Task;

/**
 * A login run in the background. login() returns the email of the account now logged in; the
 * launcher then opens its start page and the handler, if any, hears loginSuccess. A failure goes to
 * loginFailed, cancels the task and the handler hears loginFailure.
 */
public abstract class LoginTask extends Task<String> {

	private final Launcher launcher;

	private final LoginResultHandler loginResultHandler;

	public LoginTask(Launcher launcher, LoginResultHandler loginResultHandler) {
		this.launcher = launcher;
		this.loginResultHandler = loginResultHandler;
	}

	protected abstract String login() throws Exception;

	protected abstract void loginFailed(Exception exception) throws Exception;

	@Override
	protected String call() throws Exception {
		try {
			return login();
		} catch (Exception e) {
			loginFailed(e);
			cancel();
			return null;
		}
	}

	@Override
	protected void succeeded() {
		launcher.internalLoginSucceeded(getValue());
		if (loginResultHandler != null) {
			loginResultHandler.loginSuccess();
		}
	}

	@Override
	protected void cancelled() {
		if (loginResultHandler != null) {
			loginResultHandler.loginFailure();
		}
	}
}
