package de.ixveza.eclipse.launcher.communication;

import javax.net.ssl.SSLSocketFactory;

/**
 * An HTTP connector that makes normal HTTP calls against the base URI.
 */
public class PlainHttpConnector extends Connector {
	public PlainHttpConnector(String baseUrl) {
		super(baseUrl);
	}

	@Override
	protected final SSLSocketFactory createSSLSocketFactory(byte[] certificate) {
		return null;
	}
}
