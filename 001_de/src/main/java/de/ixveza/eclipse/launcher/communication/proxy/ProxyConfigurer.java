package de.ixveza.eclipse.launcher.communication.proxy;

import de.ixveza.eclipse.launcher.communication.utils.HttpRequestContext;

import java.net.URI;

import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.fluent.Request;

/**
 * Service providing configuration for internet connections.
 *
 */
public interface ProxyConfigurer
{
	/**
	 * Applies all proxy settings to the specified request context.
	 *
	 * @param requestContext
	 *          request context to configure
	 * @throws ProxyConfigurationException
	 *           if the configuration is not possible
	 */
	void applyProxyConfiguration( HttpRequestContext requestContext ) throws ProxyConfigurationException;

	/**
	 * Applies the proxy for the desired access url.
	 *
	 * @param request
	 *          request to use the proxy
	 * @param accessUrl
	 *          URL to access
	 * @throws ProxyConfigurationException
	 *           if setting up the proxy connection is not possible
	 */
	void applyProxy( Request request, URI accessUrl ) throws ProxyConfigurationException;

	/**
	* @return the HTTP request credentials provider instance.
	*/
	CredentialsProvider getProxyCredentialsProvider();
}
