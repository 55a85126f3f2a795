package de.ixveza.eclipse.launcher.pages;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.communication.OAuthRedirectInfo;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javafx.concurrent.Task;

/**
 * Base for pages offering OAuth login. It remembers the login result handler so that leaving the
 * page can end the login flow.
 */
public abstract class AbstractOAuthPage<P extends AbstractOAuthPage<P>> extends Page<P> {

	private LoginResultHandler loginResultHandler;
	
	public AbstractOAuthPage() {
	}

	public void hideLoadingSpinnerVisible() {
		showSocialLoadingSpinnerVisible(null, false);
	}

	public void showSocialLoadingSpinnerVisible(final String service, final boolean visible) {
		Launcher launcher = getLauncher();
		// Script execution is handed to launcher.start, so callers running in background tasks,
		// such as the login task below, can toggle the spinner.
		launcher.start(new Runnable() {
			@Override
			public void run() {
				if (visible) {
					executeScript("showSocialLoadingSpinner('" + service + "');");
				} else {
					executeScript("hideSocialLoadingSpinner();");
				}
			}
		}, true);
	}

	
	/**
	 * Starts an OAuth login in a new thread and opens the resulting URL in a
	 * web browser. Then starts a task waiting for the login to complete.
	 * 
	 * @param service the OAuth service to log in with
	 * @param loginResultHandler the handler notified about the login result
	 * @return the future of the OAuth redirect info
	 */
	public Future<OAuthRedirectInfo> loginOAuth(final String service, final LoginResultHandler loginResultHandler) {
		final Launcher launcher = getLauncher();
		return launcher.start(new Task<OAuthRedirectInfo>() {
			@Override
			protected OAuthRedirectInfo call() throws Exception {
				try {
					showSocialLoadingSpinnerVisible(service, true);
					return launcher.getRequestFactory().createGetOAuthLoginRequest(service).execute();
				} catch (RuntimeException e) {
					launcher.showError("Launcher.ErrorLoginFailed", e); //$NON-NLS-1$
					cancel();
					return null;
				}
			}
			
			@Override
			protected void succeeded() {
				try {
					OAuthRedirectInfo oAuthRedirectInfo = get();
					launcher.browse(oAuthRedirectInfo.getRedirectUri());
					// The spinner stays visible here; it is hidden only when the waiting login
					// task is done.
					waitForOAuthLogin(service, oAuthRedirectInfo.getState(), loginResultHandler);
				} catch (InterruptedException | ExecutionException e) {
					// pass on
					throw new RuntimeException(e);
				}
			};
			
			@Override
			protected void failed() {
				// Every unsuccessful end hides the spinner that was shown at the start of call().
				hideLoadingSpinnerVisible();
				super.failed();
			};
			
			@Override
			protected void cancelled() {
				hideLoadingSpinnerVisible();
				super.cancelled();
			}
		});
	}

	/**
	 * Starts a task waiting for the server to complete an OAuth login
	 * 
	 * @param service the OAuth service
	 * @param state the OAuth state
	 * @param loginHandler the handler notified about the login result
	 */
	private void waitForOAuthLogin(final String service, final String state, final LoginResultHandler loginHandler) {
		getLauncher().start(new Launcher.LoginTask(getLauncher(), loginHandler) {
			@Override
			protected String login() throws Exception {
				return getLauncher().getRequestFactory().createWaitForOAuthLoginRequest(service, state).execute();
			}
			
			@Override
			protected void loginFailed(Exception exception) throws Exception {
				getLauncher().showError("Launcher.ErrorLoginOAuthFailed", service, exception); //$NON-NLS-1$
			}
			
			@Override
			protected void done() {
				// Runs after both success and failure, closing the spinner opened in loginOAuth.
				AbstractOAuthPage.this.hideLoadingSpinnerVisible();
				super.done();
			};
		});
	}
	
	/**
	 * Called whenever a login result handler is set on this page.
	 * 
	 * @param loginResultHandler the login result handler
	 */
	protected abstract void registerLoginResultHandler(LoginResultHandler loginResultHandler);

	public final void setLoginResultHandler(LoginResultHandler loginResultHandler) {
		this.loginResultHandler = loginResultHandler;
		// Subclasses are notified on every set, including a null handler.
		registerLoginResultHandler(loginResultHandler);
	}
	
	/* (non-Javadoc)
	 * @see de.ixveza.eclipse.launcher.pages.Page#leave(de.ixveza.eclipse.launcher.pages.Page)
	 */
	@Override
	public void leave(Page<?> nextPage) {
		LoginResultHandler myLoginResultHandler = getLoginResultHandler();
		// The login flow ends only if the next page does not share this handler. Moving between
		// OAuth pages with the same handler keeps the flow open. Only LoginLifecycleHandler
		// instances receive the callback.
		if (myLoginResultHandler != null && (
				!(nextPage instanceof AbstractOAuthPage) ||
				((AbstractOAuthPage<?>)nextPage).getLoginResultHandler() != myLoginResultHandler) &&
				myLoginResultHandler instanceof LoginLifecycleHandler) {
			((LoginLifecycleHandler) myLoginResultHandler).loginFlowEnded();
		};
		super.leave(nextPage);
	}

	protected LoginResultHandler getLoginResultHandler() {
		return loginResultHandler;
	}
}
