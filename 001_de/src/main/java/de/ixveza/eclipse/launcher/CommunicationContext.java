package de.ixveza.eclipse.launcher;

import de.ixveza.eclipse.launcher.communication.proxy.ProxyAuthenticator;
import de.ixveza.eclipse.launcher.communication.utils.HttpRequestContext;

/**
 * Proxy and server values are host:port strings, as the examples show.
 */
public interface CommunicationContext {

	/**
	 * @return Communication proxy as string, e.g. "host:8080"
	 */
	String getCommunicationProxy();

	String getCommunicationProtocol();
	
	/**
	 * @return Communication server and port as string, e.g. "host:443"
	 */
	String getCommunicationServerAndPort();

	/**
	 * @return the server's base URL, e.g. "https://host:443"
	 */
	default String getServerUrl() {
		return getCommunicationProtocol() + "://" + getCommunicationServerAndPort();
	}
	
	/**
	 * JavaSystemProxyConfigurer installs the result as the JVM-wide default authenticator.
	 */
	ProxyAuthenticator createProxyAuthenticator();
	
	HttpRequestContext getRequestContext();
	
	void setOnline(boolean online);
}
