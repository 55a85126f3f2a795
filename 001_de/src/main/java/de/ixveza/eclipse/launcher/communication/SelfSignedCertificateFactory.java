package de.ixveza.eclipse.launcher.communication;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Creates the self-signed certificate of the embedded SSL listener. Issuer and subject are the
 * same, in the form {@link LauncherHttpClient.TrustedSSLConnector} verifies.
 */
class SelfSignedCertificateFactory {

	/**
	 * @return a new key store holding the private key and its certificate under <code>alias</code>,
	 *         protected by <code>keyPass</code>.
	 */
	KeyStore generate(String serverId, String alias, char[] keyPass) throws Exception {
		KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
		keyPairGenerator.initialize(2048);
		KeyPair keyPair = keyPairGenerator.generateKeyPair();

		X500Principal name = new X500Principal("CN=Embedded Server " + serverId + ",OU=Profiles,O=Example Company,L=Sample City,C=DE");
		long now = System.currentTimeMillis();
		// Valid from a day ago to cover clock differences, for a year.
		Date notBefore = new Date(now - TimeUnit.DAYS.toMillis(1));
		Date notAfter = new Date(now + TimeUnit.DAYS.toMillis(365));
		BigInteger serial = new BigInteger(64, new SecureRandom());

		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, serial, notBefore, notAfter, name, keyPair.getPublic());
		// The listener binds 127.0.0.1; clients check the host name against these.
		builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
				new GeneralName(GeneralName.iPAddress, "127.0.0.1"), new GeneralName(GeneralName.dNSName, "localhost") }));
		X509Certificate certificate = new JcaX509CertificateConverter()
				.getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));

		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		keyStore.load(null, null);
		keyStore.setKeyEntry(alias, keyPair.getPrivate(), keyPass, new Certificate[] { certificate });
		return keyStore;
	}

}
