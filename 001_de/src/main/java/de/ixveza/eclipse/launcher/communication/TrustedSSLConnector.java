/*
 * Builds a TLS socket factory that trusts exactly one certificate. createSSLSocketFactory parses
 * the bytes with getCertificate, rejects them through verify unless the certificate is current,
 * self-signed and carries the expected issuer name, then makes it the sole trust anchor of a TLS
 * context.
 */
package de.ixveza.eclipse.launcher.communication;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

/**
 * A trusted connector that only trusts the given self-signed certificate of the embedded server.
 */
public class TrustedSSLConnector extends SSLConnector {
	public TrustedSSLConnector(String baseUrl, byte[] certificate) throws GeneralSecurityException, IOException {
		super(baseUrl, certificate);
	}

	@Override
	protected SSLSocketFactory createSSLSocketFactory(byte[] certificate) throws GeneralSecurityException, IOException {
		X509Certificate pinnedCertificate = getCertificate(certificate);

		verify(pinnedCertificate);

		// A key store holding only the pinned certificate, used as the sole trust source
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with null creates an empty store; without this call, setCertificateEntry would
		// throw KeyStoreException.
		keyStore.load(null);
		keyStore.setCertificateEntry("profiles-embedded-cert", pinnedCertificate);

		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The trust managers draw only on this store, so the JDK's default trusted authorities are
		// not consulted.
		trustManagerFactory.init(keyStore);

		SSLContext sslContext = SSLContext.getInstance("TLS");
		// Null key managers mean no client certificate is offered; a null random source selects
		// the default one.
		sslContext.init(null, trustManagerFactory.getTrustManagers(), null);

		final SSLSocketFactory socketFactory = sslContext.getSocketFactory();
		return socketFactory;
	}

	private X509Certificate getCertificate(byte[] encodedCertificate) throws CertificateException {
		// Create certificate from byte data
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		// Accepts DER or PEM bytes; unparsable input raises CertificateException, and a null array
		// raises NullPointerException.
		Certificate certificate = cf.generateCertificate(new ByteArrayInputStream(encodedCertificate));
		X509Certificate pinnedCertificate = (X509Certificate) certificate;
		return pinnedCertificate;
	}

	public void verify(X509Certificate certificate) throws CertificateException {
		// Throws if the current time falls outside the certificate's validity period.
		certificate.checkValidity();

		try {
			// Checking the signature with the certificate's own public key proves it is
			// self-signed.
			certificate.verify(certificate.getPublicKey());

			// The issuer must match this whole pattern; the CN suffix after "Embedded Server " is
			// one token with no comma or space.
			final Pattern EXPECTED_DN = Pattern
					.compile("CN=Embedded Server [^, ]+\\s*,\\s*OU=Profiles\\s*,\\s*O=Example Software GmbH\\s*,\\s*L=Exampletown\\s*,\\s*C=DE");

			X500Principal issuerX500Principal = certificate.getIssuerX500Principal();
			String issuerName = issuerX500Principal.getName();
			if (!EXPECTED_DN.matcher(issuerName).matches()) {
				throw new InvalidKeyException("Invalid issuer: " + issuerName);
			}

			X500Principal subjectX500Principal = certificate.getSubjectX500Principal();
			String subjectName = subjectX500Principal.getName();
			// Requiring subject equal to issuer matches the self-signed check above.
			if (!subjectName.equals(issuerName)) {
				throw new InvalidKeyException("Invalid issuer: " + issuerName);
			}
		} catch (NoSuchAlgorithmException | InvalidKeyException | NoSuchProviderException | SignatureException ex) {
			// Wrapping lets callers handle a single CertificateException type.
			throw new CertificateException(ex);
		}
	}
}
