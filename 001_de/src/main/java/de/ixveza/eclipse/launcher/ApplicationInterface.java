package de.ixveza.eclipse.launcher;

import de.ixveza.eclipse.launcher.communication.Communication;
import de.ixveza.eclipse.launcher.communication.proxy.ProxyAuthenticator;
import de.ixveza.eclipse.launcher.model.Model;
import de.ixveza.eclipse.launcher.model.Profile;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.logging.Level;

/**
 * start returns the object it is given, typed as R, so a Task passed in comes back as a FutureTask
 * the caller can wait on, as Message.display relies on.
 */
public interface ApplicationInterface {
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

}
