/*
 * Listens on the e4 event broker for launcher login, logout, disconnect and reconnect topics and
 * routes each one to the marketplace login update, with logout passing through
 * logoutMarketplaceClient first. The injected LauncherClient serves the launcher-side refresh,
 * which asks its HTTP client to refresh the login and turns any failure into a logged warning.
 * @Creatable lets the injector build the class on demand, and the getter and setter allow the
 * client to be supplied without injection.
 */
package de.ixveza.eclipse.launcher.client.events;

import de.ixveza.eclipse.launcher.client.LauncherClient;
import de.ixveza.eclipse.launcher.client.LauncherClientPlugin;

import java.util.Map;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.di.extensions.EventTopic;

/**
 * keeps all login components in sync (launcher, marketplace client, etc)
 *
 */
@Creatable
public class LoginSynchronizer {

	/**
	 * Topic strings must match the publisher's exactly; the disconnect and connect topics below
	 * are written inline under a different path prefix.
	 */
	private static final String TOPIC_LAUNCHER_LOGGED_IN = "de/ixveza/eclipse/launcher/events/Login";
	private static final String TOPIC_LAUNCHER_LOGGED_OUT = "de/ixveza/eclipse/launcher/events/Logout";

	@Inject
	private LauncherClient launcherClient;

	@Inject
	@Optional
	public void launcherLoggedIn(@EventTopic(TOPIC_LAUNCHER_LOGGED_IN) Map<String, ?> data) {

		updateMarketplaceClientLogin();
	}

	@Inject
	@Optional
	public void launcherLoggedOut(@EventTopic(TOPIC_LAUNCHER_LOGGED_OUT) Map<String, ?> data) {

		logoutMarketplaceClient();
	}

	@Inject
	@Optional
	public void launcherDisconnected(
			@EventTopic("de/ixveza/eclipse/launcher/client/events/disconnect") Object data) {

		updateMarketplaceClientLogin();
	}

	@Inject
	@Optional
	public void launcherReconnected(
			@EventTopic("de/ixveza/eclipse/launcher/client/events/connect") Object data) {

		updateMarketplaceClientLogin();
	}

	/**
	 * refresh launcher login
	 */
	private void updateLauncherLogin() {

		// Every exception is caught, so a failed refresh never reaches the caller and is only
		// logged as a warning.
		try {
			launcherClient.getHttpClient().refreshLogin();
		} catch (Exception e) {
			LauncherClientPlugin.logger().newWarning("Error updating launcher login", e);
		}
	}

	/**
	 * the same refresh as {@link #updateLauncherLogin()}
	 */
	private void logoutLauncher() {

		updateLauncherLogin();
	}

	private void updateMarketplaceClientLogin() {

	}

	private void logoutMarketplaceClient() {

		updateMarketplaceClientLogin();
	}

	public LauncherClient getLauncherClient() {
		return launcherClient;
	}

	public void setLauncherClient(LauncherClient launcherClient) {
		this.launcherClient = launcherClient;
	}

}
