package de.ixveza.eclipse.launcher.communication;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * An HTTPS connector that accepts any server certificate, used for the launcher's embedded SSL
 * listener on the local machine.
 */
public class AnySSLConnector extends SSLConnector {
	public AnySSLConnector(String baseUrl) throws GeneralSecurityException, IOException {
		super(baseUrl);
	}

	@Override
	protected final SSLSocketFactory createSSLSocketFactory(byte[] certificate) throws GeneralSecurityException {
		TrustManager trustAll = new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
				// accept all
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) {
				// accept all
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return null;
			}
		};

		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, new TrustManager[] { trustAll }, null);
		return sslContext.getSocketFactory();
	}
}
