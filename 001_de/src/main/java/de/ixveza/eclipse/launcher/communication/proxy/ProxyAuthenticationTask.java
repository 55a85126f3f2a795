/*
 * Shows a proxy login prompt in the launcher's page and lets another thread wait for the user's
 * answer. run checks the proxy settings. It then either releases the one-count latch at once, or
 * fades the root, registers two page actions and calls the page script. Whichever action the page
 * invokes later stores credentials through the authenticator, removes the fade and counts the
 * latch down. Callers get the latch from getPromptLatch and await it after starting the task.
 */
package de.ixveza.eclipse.launcher.communication.proxy;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.pages.StartPageEmpty;
import de.ixveza.eclipse.launcher.pages.handler.SimpleActionHandler;
import de.ixveza.eclipse.launcher.utils.JavascriptBridge;

import java.util.concurrent.CountDownLatch;

public class ProxyAuthenticationTask implements Runnable {

	
	private UIProxyAuthenticator authenticator;
	private String proxyHost;
	private int proxyPort;
	private String realm;
	private Launcher launcher;
	private String scheme;
	/**
	 * Count of one: the first countDown from run or from either handler releases every waiter, and
	 * any later countDown has no effect.
	 */
	private final CountDownLatch promptLatch;
	
	private final class AuthenticateActionHandler extends SimpleActionHandler {
		@Override
		public Object action(Launcher launcher, String id, String... parameters) {
			launcher.getRoot().getStyleClass().remove("faded");
			if (parameters.length == 3) {
				// The page sends username, password, identity in that order; any other parameter
				// count stores nothing but still releases the latch.
				authenticator.setProxyCredentials(parameters[2], parameters[0], parameters[1]);
			}
			promptLatch.countDown();
			return true;
		}
	}

	private final class CloseActionHandler extends SimpleActionHandler {
		@Override
		public Object action(Launcher launcher, String id, String... parameters) {
			launcher.getRoot().getStyleClass().remove("faded");
			if (parameters.length == 1) {
				// Empty strings pass the non-null checks in findProxyCredentials, so later lookups
				// matching this identity return this entry with an empty username and password.
				authenticator.setProxyCredentials(parameters[0], "","");
			}
			promptLatch.countDown();
			// This runs after the latch is released, so a waiting thread may resume before the
			// proxy context learns of the close.
			launcher.getModel().getProxyContext().proxyAuthWasClosed();
			return true;
		}
	}

	public ProxyAuthenticationTask(UIProxyAuthenticator authenticator, String proxyHost, int proxyPort, String realm, String scheme, Launcher launcher) {
		this.authenticator = authenticator;
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.realm = realm;
		this.scheme = scheme;
		this.launcher = launcher;
		promptLatch = new CountDownLatch(1);
	}

	
	@Override
	public void run() {
		// Without an enabled, automatically detected proxy, nothing is shown and the latch is
		// released at once.
		if (launcher.getModel().getProxyContext().isProxyEnabled() && launcher.getModel().getProxyContext().isProxyDetectionAutomatically()) {
			if (launcher.getCurrentPage() instanceof StartPageEmpty && (((StartPageEmpty)launcher.getCurrentPage()).getRefreshLatch().getCount() > 0)) {
				// no need to wait for actual authentication as we don't have any feedback anyways
				promptLatch.countDown();
				return;
			}
			String authenticationScript = buildAuthenticationScript();
			launcher.getRoot().getStyleClass().add("faded");
			launcher.getCurrentPage().registerAction("authenticateToProxy", new AuthenticateActionHandler());
			launcher.getCurrentPage().registerAction("closeProxyLogin", new CloseActionHandler());
			launcher.executeScript(authenticationScript);
		} else {
			promptLatch.countDown();
		}
	}
	
	/**
	 * For host proxy, port 8080, realm r and scheme basic this builds
	 * showProxyLogin('proxy','8080','r','basic'). The port is passed as a quoted string, and the
	 * other values have single quotes escaped so they cannot end the literal early.
	 */
	private String buildAuthenticationScript() {
		StringBuilder script = new StringBuilder();
		script.append("showProxyLogin('");
		script.append(JavascriptBridge.escapeSingleQuote(proxyHost));
		script.append("','");
		script.append(proxyPort);
		script.append("','");
		script.append(JavascriptBridge.escapeSingleQuote(realm));
		script.append("','");
		script.append(JavascriptBridge.escapeSingleQuote(scheme));
		script.append("')");
		return script.toString();
	}

	public CountDownLatch getPromptLatch() {
		return promptLatch;
	}

	
	

}
