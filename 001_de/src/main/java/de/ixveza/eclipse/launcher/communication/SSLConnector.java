/*
 * Base for HTTPS connectors: the constructors hand the base URL and an optional certificate to
 * Connector, and the connection methods narrow the superclass result to HttpsURLConnection.
 */
package de.ixveza.eclipse.launcher.communication;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;

/**
 * An HTTPS connector with an optional certificate to authenticate the endpoint.
 */
public abstract class SSLConnector extends Connector {
	SSLConnector(String baseUrl) throws GeneralSecurityException, IOException {
		super(baseUrl, null);
	}

	SSLConnector(String baseUrl, byte[] certificate) throws GeneralSecurityException, IOException {
		super(baseUrl, certificate);
	}

	@Override
	public HttpsURLConnection connection(String path) throws IOException {
		// The cast holds only if the superclass opened an HTTPS connection for the base URL;
		// otherwise it throws ClassCastException.
		return (HttpsURLConnection) super.connection(path);
	}

	@Override
	public HttpsURLConnection connection(String path, String method, String contentType) throws IOException {
		return (HttpsURLConnection) super.connection(path, method, contentType);
	}

}
