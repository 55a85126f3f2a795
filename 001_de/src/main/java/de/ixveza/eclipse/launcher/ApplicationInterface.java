package de.ixveza.eclipse.launcher;

import de.ixveza.eclipse.launcher.communication.Communication;
import de.ixveza.eclipse.launcher.communication.proxy.ProxyAuthenticator;
import de.ixveza.eclipse.launcher.events.EventBus;
import de.ixveza.eclipse.launcher.model.Feature;
import de.ixveza.eclipse.launcher.model.Model;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.utils.MessageType;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.logging.Level;

/**
 * start returns the object it is given, typed as R, so a Task passed in comes back as a FutureTask
 * the caller can wait on, as Message.display relies on. The *Context interfaces are the parts of it
 * that a component may need on its own.
 */
public interface ApplicationInterface extends CommunicationContext, ConfigurationContext, LogContext, ResourceContext,
		SessionContext, TaskContext {
	<R extends Runnable> R start(R runnable, boolean blocking);
	
	File getRoamingDataDirectory();
	File getLocalDataDirectory();
	
	Model getModel();

	String getSessionEmail();
	void storeSessionEmail(String email);

	String getSessionPassword();
	void storeSessionPassword(String password);

	boolean isSessionLoggedIn();
	void storeSessionLoggedIn(boolean logggedIn);

	String getSessionToken();
	void storeSessionToken(String token);

	Profile getProfile(String name, boolean create);
	Collection<Profile> getProfiles();

	boolean isDebug();
	boolean isDemo();

	ProxyAuthenticator createProxyAuthenticator();
	String getCommunicationProtocol();
	String getCommunicationServerAndPort();
	String getCommunicationProxy();
	Communication getCommunication();
	
	boolean isUIThread();
	URL getResource(String fileName) throws IOException;
	void log(Level level, String message, Object... parameters);
	void setExtendedFunctionalityForUser(boolean extendedFunctionalityForUser);

	/**
	 * May be null where no event bus runs.
	 */
	EventBus getEventBus();

	/**
	 * Shows the message to the user, resolving a message key and its {n} parameters.
	 */
	void displayMessage(MessageType type, String messageTemplate, Object... parameters);

	/**
	 * Features live in the model like profiles; create adds a missing one.
	 */
	default Feature getFeature(String id, boolean create) {
		return getModel().getFeature(id, create);
	}
}
