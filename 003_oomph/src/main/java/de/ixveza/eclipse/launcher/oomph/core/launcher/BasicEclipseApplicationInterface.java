/*
 * Supplies the launcher library's application services inside an Eclipse/OSGi runtime.
 * Configuration is read from system properties when the object is built: a profile name picks the
 * server URL and the debug flag, and further properties can override either one. Logging goes to
 * the plug-in's Eclipse log, filtered by a per-thread level that falls back to a shared default.
 * Session values are kept only in memory, and the HTTP communication objects are created on first
 * use. The event bus comes from an OSGi service tracker that exists only between activate and
 * deactivate. Several profile, model and UI operations return nothing or throw
 * UnsupportedOperationException.
 */
package de.ixveza.eclipse.launcher.oomph.core.launcher;

import de.ixveza.eclipse.launcher.ApplicationInterface;
import de.ixveza.eclipse.launcher.communication.Communication;
import de.ixveza.eclipse.launcher.communication.proxy.ProxyAuthenticator;
import de.ixveza.eclipse.launcher.communication.utils.HttpRequestContext;
import de.ixveza.eclipse.launcher.core.utils.OSUtils;
import de.ixveza.eclipse.launcher.events.EventBus;
import de.ixveza.eclipse.launcher.model.Model;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.oomph.core.ProfilesOomphCorePlugin;
import de.ixveza.eclipse.launcher.utils.LogManager;
import de.ixveza.eclipse.launcher.utils.MessageType;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.logging.Level;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Display;
import org.osgi.service.component.ComponentContext;
import org.osgi.util.tracker.ServiceTracker;

public class BasicEclipseApplicationInterface implements ApplicationInterface {

	private static final String SERVER_URL_DEBUG = "http://localhost:8012";

	private static final String SERVER_URL_DEV = "https://marketplace-dev.vendor.example";

	private static final String SERVER_URL_STAGE = "https://marketplace-stage.vendor.example";

	private static final String SERVER_URL_LIVE = "https://marketplace.vendor.example";

	/**
	 * Created unopened by activate, then closed and cleared by deactivate; outside that window it
	 * is null and getEventBus returns null.
	 */
	private ServiceTracker<EventBus, EventBus> eventBus;

	private String serverUrl;

	private boolean debug;

	private boolean demo;

	/**
	 * Session values live only in this object; a non-null token is what isSessionLoggedIn reports
	 * as logged in.
	 */
	private transient String sessionToken;

	private transient String sessionEmail;

	public BasicEclipseApplicationInterface() {
		readConfiguration();
		// field initializers run before the configuration is read
		defaultThreshold = isDebug() ? Level.INFO : Level.WARNING;
	}

	protected void activate(ComponentContext context) {
		// The tracker is not opened here; getEventBus opens it on demand.
		eventBus = new ServiceTracker<>(context.getBundleContext(), EventBus.class, null);
	}

	protected synchronized void deactivate(ComponentContext context) {
		if (eventBus != null) {
			eventBus.close();
			eventBus = null;
		}
	}

	public void readConfiguration() {
		// An unset or unknown profile value leaves the live URL with debug off. The profile only
		// sets defaults: the explicit URL property then replaces the URL, and the debug property
		// replaces the flag. For example, the dev profile with the debug property set to false
		// gives the dev URL with debug off.
		String config = System.getProperty("ymp.config", "live");
		debug = false;

		serverUrl = SERVER_URL_LIVE;
		if ("stage".equals(config)) {
			serverUrl = SERVER_URL_STAGE;
		} else if ("dev".equals(config)) {
			serverUrl = SERVER_URL_DEV;
			debug = true;
		} else if ("debug".equals(config)) {
			serverUrl = SERVER_URL_DEBUG;
			debug = true;
		}

		serverUrl = System.getProperty("com.yattasolutions.platform.marketplace.server.url", serverUrl);
		String explicitDebug = System.getProperty("ymp.debug");
		if (explicitDebug != null) {
			debug = Boolean.parseBoolean(explicitDebug);
		}

		// Boolean.getBoolean is true only when the property's value is "true", ignoring case; any
		// other value, or no property, gives false.
		demo = Boolean.getBoolean("de.ixveza.demo");
	}

	@Override
	public String getServerUrl() {
		return serverUrl;
	}

	@Override
	public boolean isDebug() {
		return debug;
	}

	@Override
	public boolean isDemo() {
		return demo;
	}

	@Override
	public void storeSessionPassword(String password) {

	}

	@Override
	public void storeSessionEmail(String email) {
		// The token is dropped whenever the email actually changes, including to or from null, so
		// a token is not kept across a change of email; storing the same email again keeps it.
		if (email == null && this.sessionEmail != null || email != null && !email.equals(this.sessionEmail)) {
			this.sessionEmail = email;
			sessionToken = null;
		}
	}

	@Override
	public void storeSessionToken(String token) {
		this.sessionToken = token;
	}

	@Override
	public void storeSessionLoggedIn(boolean loggedIn) {

	}

	private ILog getLog() {
		return ProfilesOomphCorePlugin.getDefault().getLog();
	}

	@Override
	public void setLoggingThreshold(Level loggingThreshold) {
		// Stored per thread, so a temporary threshold on one thread does not affect logging on
		// others; restoreLoggingTreshold clears it back to the default.
		this.loggingThreshold.set(loggingThreshold);
	}

	@Override
	public Level getLoggingThreshold() {
		Level threshold = loggingThreshold.get();
		if (threshold == null) {
			threshold = defaultThreshold;
		}
		return threshold;
	}

	@Override
	public void restoreLoggingTreshold() {
		loggingThreshold.set(null);
	}

	@Override
	public void setDefaultThreshold(Level defaultTreshold) {
		this.defaultThreshold = defaultTreshold;
	}

	@Override
	public Level getDefaultThreshold() {
		return defaultThreshold;
	}

	/**
	 * Evaluated before the constructor runs readConfiguration, so debug is still false at this
	 * point; the constructor recomputes the value once the configuration is known.
	 */
	private Level defaultThreshold = isDebug() ? Level.INFO : Level.WARNING;

	/**
	 * Has no initial value, so each thread sees null until it sets one, and getLoggingThreshold
	 * then falls back to defaultThreshold.
	 */
	private final ThreadLocal<Level> loggingThreshold = new ThreadLocal<>();

	private Communication communication;

	private HttpRequestContext requestContext;

	@Override
	public void log(Level level, String message, Object... parameters) {
		Level threshold = getLoggingThreshold();
		// Comparing intValue lets any Level be filtered. With the threshold at WARNING (900), an
		// INFO (800) message is dropped and a SEVERE (1000) message passes.
		if (level.intValue() < threshold.intValue()) {
			return;
		}

		if (message != null && parameters != null) {
			try {
				// If formatting throws, the failure is logged as a warning and the unformatted
				// message is still logged below.
				message = MessageFormat.format(message, parameters);
			} catch (IllegalArgumentException e) {
				getLog().log(new Status(IStatus.WARNING, "de.ixveza.eclipse.launcher.oomph.core", "Formatting message failed: " + message + Arrays.asList(parameters), e));
			}
		}

		// A Throwable among the parameters, if LogManager finds one, is attached to the Eclipse
		// status.
		Throwable e = LogManager.get().findThrowable(parameters);
		int intLevel;
		// Only the exact SEVERE and WARNING constants get their own severities; every other level,
		// such as FINE or CONFIG, becomes INFO.
		if (level == Level.SEVERE)
			intLevel = IStatus.ERROR;
		else if (level == Level.WARNING)
			intLevel = IStatus.WARNING;
		else
			intLevel = IStatus.INFO;
		getLog().log(new Status(intLevel, "de.ixveza.eclipse.launcher.oomph.core", message, e));
	}

	@Override
	public boolean isSessionLoggedIn() {
		if (sessionToken != null) {
			return true;
		}

		return false;
	}

	@Override
	public String getSessionToken() {
		return sessionToken;
	}

	@Override
	public String getSessionPassword() {
		return null;
	}

	@Override
	public String getSessionEmail() {
		return sessionEmail;
	}

	@Override
	public URL getResource(String filename) throws IOException {
		// Class.getResource resolves a relative name against the ApplicationInterface package, and
		// a name starting with '/' against the classpath root.
		return ApplicationInterface.class.getResource(filename);
	}

	@Override
	public Collection<Profile> getProfiles() {
		return Collections.emptyList();
	}

	@Override
	public Profile getProfile(String id, boolean create) {
		// just ignore
		return null;
	}

	@Override
	public String getCommunicationServerAndPort() {
		return getServerUrl().substring(getServerUrl().indexOf("//") + 2);
	}

	@Override
	public String getCommunicationProtocol() {
		return getServerUrl().substring(0, getServerUrl().indexOf(":"));
	}

	@Override
	public boolean isUIThread() {
		// Display.getCurrent is non-null only on a thread that owns an SWT Display.
		if (Display.getCurrent() != null) {
			return true;
		}

		return false;
	}

	@Override
	public String getCommunicationProxy() {
		return null;
	}

	@Override
	public ProxyAuthenticator createProxyAuthenticator() {
		return null;
	}

	@Override
	public Model getModel() {
		throw new UnsupportedOperationException();
	}

	@Override
	public File getRoamingDataDirectory() {
		// A system property overrides the OS default. LauncherHttpBridgeImpl looks for the
		// launcher's port in this directory, so changing it changes where the bridge looks.
		String directory = System.getProperty("launcher.roamingDataDirectory");
		if (directory != null) {
			return new File(directory);
		}

		return OSUtils.get().getDefaultRoamingDataDirectory();
	}

	@Override
	public File getLocalDataDirectory() {
		String directory = System.getProperty("launcher.localDataDirectory");
		if (directory != null) {
			return new File(directory);
		}

		return OSUtils.get().getDefaultLocalDataDirectory();
	}

	@Override
	public <R extends Runnable> R start(R task, boolean inUIThread) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Communication getCommunication() {
		// Created on the first call, with this object as its application, and reused afterwards.
		if (communication == null) {
			communication = new Communication(this);
		}
		return communication;
	}

	/**
	 * Built on first use, like the communication.
	 */
	@Override
	public synchronized HttpRequestContext getRequestContext() {
		if (requestContext == null) {
			try {
				requestContext = new HttpRequestContext(this);
			} catch (IOException e) {
				// On failure the field stays null, so a later call tries again.
				throw new IllegalStateException("Cannot create the HTTP request context.", e);
			}
		}
		return requestContext;
	}

	@Override
	public void setExtendedFunctionalityForUser(boolean extended) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setOnline(boolean online) {
	}

	@Override
	public File getWorkspaceBase() {
		throw new UnsupportedOperationException();
	}

	@Override
	public synchronized EventBus getEventBus() {
		if (eventBus != null) {
			// Opened on every call; once the tracker is open, ServiceTracker.open does nothing
			// more. getService returns null while no EventBus service is registered.
			eventBus.open();
			return eventBus.getService();
		}
		return null;
	}

	@Override
	public void displayMessage(MessageType type, String messageTemplate, Object... parameters) {

	}

}
