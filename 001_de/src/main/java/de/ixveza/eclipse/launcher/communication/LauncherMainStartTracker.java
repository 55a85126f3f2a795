/*
 * Sends one usage event to a statistics endpoint when the launcher starts, without waiting for the
 * result. The constructor parses program arguments into a Configuration. track builds the endpoint
 * URL from that configuration and posts the event from a background thread. The nested
 * ApplicationInterface gives Communication the configured protocol, server, proxy and debug flag,
 * and answers session, profile and UI queries with empty strings, false or null.
 */
package de.ixveza.eclipse.launcher.communication;

import de.ixveza.eclipse.launcher.ApplicationInterface;
import de.ixveza.eclipse.launcher.LauncherMain;
import de.ixveza.eclipse.launcher.behavior.Configuration;
import de.ixveza.eclipse.launcher.communication.proxy.ProxyAuthenticator;
import de.ixveza.eclipse.launcher.communication.utils.HttpRequestContext;
import de.ixveza.eclipse.launcher.events.EventBus;
import de.ixveza.eclipse.launcher.model.Model;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.utils.MessageType;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.logging.Level;

/**
 * Use this class to track the invocation of the LauncherMain
 */
public class LauncherMainStartTracker {

	private static final String PATH_TO_STATISTICS_USAGE = "rest/statistics/launcher/usage";
	/**
	 * Shared with the inner class, which reads it on every call, so it must be filled by the
	 * constructor before track runs.
	 */
	private Configuration configuration = new Configuration();

	/**
	 * Create a single instance of the tracker
	 * 
	 * @param args arguments, see {@link Configuration}
	 */
	public LauncherMainStartTracker(String... args) {
		// Protocol, server, proxy and debug mode all come from this parse, so the tracker needs
		// the same arguments as the launcher.
		configuration.processProgramArguments(true,Arrays.asList(args), true);
	}

	/**
	 * Track the beginning of the startup of the LauncherMain
	 * 
	 * @throws Exception may throw an exception
	 */
	public void track() throws Exception {
		String baseUrl = configuration.getProtocol() + "://" + configuration.getServer() + "/" + PATH_TO_STATISTICS_USAGE;
		// Runs the request on its own thread so track returns at once instead of waiting on the
		// network.
		Thread tracker = new Thread("EclipseLauncherStarter") {
			@Override
			public void run() {
				try {
					Communication communication = new Communication(new EmptyApplicationInterface());
					// Posts the form body "event=LauncherMainStart" with a timeout argument of
					// 20000 and no files; any failure is swallowed so tracking never disturbs
					// startup.
					communication.connect("POST", baseUrl, 
							"event=LauncherMainStart", 
							true, 
							false,
							false, null, 20000, new File[] {});
				} catch (Exception e) {
					// Ignore any error
				}
			}
		};
		
		try {
		  // A failure to start the thread is printed, not rethrown.
		  tracker.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inner, not static, so its getters can reach the outer configuration.
	 */
	class EmptyApplicationInterface implements ApplicationInterface {

		@Override
		public String getSessionEmail() {
			return "";
		}

		@Override
		public void storeSessionEmail(String email) {
		}

		@Override
		public void storeSessionPassword(String hashedPassword) {
		}

		@Override
		public String getSessionPassword() {
			return "";
		}

		@Override
		public void log(Level level, String message, Object... params) {
			// No-op
		}

		@Override
		public String getCommunicationProtocol() {
			return configuration.getProtocol();
		}

		@Override
		public String getCommunicationServerAndPort() {
			return configuration.getServer();
		}

		@Override
		public URL getResource(String path) throws IOException {
			// Resources resolve relative to the LauncherMain class, not this one.
			return LauncherMain.class.getResource(path);
		}

		@Override
		public void storeSessionLoggedIn(boolean sessionLoggedIn) {
		}

		@Override
		public boolean isDebug() {
			return configuration.isDebug();
		}

		@Override
		public boolean isDemo() {
			return false;
		}

		@Override
		public boolean isSessionLoggedIn() {
			return false;
		}

		@Override
		public String getSessionToken() {
			return null;
		}

		@Override
		public void storeSessionToken(String sessionToken) {
		}

		@Override
		public Collection<Profile> getProfiles() {
			return null;
		}

		@Override
		public Profile getProfile(String id, boolean create) {
			return null;
		}

		@Override
		public String getCommunicationProxy() {
			return configuration.getProxy();
		}

		@Override
		public boolean isUIThread() {
			return false;
		}

		@Override
		public ProxyAuthenticator createProxyAuthenticator() {
			return null;
		}

		@Override
		public Model getModel() {
			return null;
		}

		/**
		 * Never runs the given runnable and always returns null.
		 */
		@Override
		public <R extends Runnable> R start(R runnable, boolean join) {
			return null;
		}

		@Override
		public Communication getCommunication() {
			return null;
		}

		@Override
		public File getRoamingDataDirectory() {
			return null;
		}

		@Override
		public File getLocalDataDirectory() {
			return null;
		}

		@Override
		public void setOnline(boolean online) {
		}

		@Override
		public HttpRequestContext getRequestContext() {
			return null;
		}

		@Override
		public void setExtendedFunctionalityForUser(boolean extended) {
			
		}

		@Override
		public File getWorkspaceBase() {
			return null;
		}

		@Override
		public void displayMessage(MessageType messageType, String message, Object... params) {
			
		}

		@Override
		public EventBus getEventBus() {
			return null;
		}};
}
