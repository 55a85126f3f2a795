/*
 * Checks that every file in a JAR archive has a signer certificate that, if a common name is
 * required, carries that name and chains to a trust anchor in the running JVM's default cacerts
 * keystore. checkSignedJar reads each entry to its end, because JarFile exposes an entry's
 * certificates only after its data has been read. It then passes the entry to checkSignedJarEntry,
 * which throws CertificateException when checkSigned finds no acceptable signer. valid builds a
 * chain through the same signer array with addIssuer and runs a PKIX validation. The single
 * instance comes from get.
 */
package de.ixveza.eclipse.launcher.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorResult;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

public class SecurityHelper {
	// Lazily created singleton
	private static SecurityHelper instance;
	
	/**
	 * Synchronized, so concurrent first calls create only one instance.
	 */
	public static synchronized SecurityHelper get() {
		if (instance == null) {
			instance = new SecurityHelper();
		}
		return instance;
	}

	public static final String CN_IXVEZA_SOLUTIONS = "Example Vendor Ltd";
	    
	/**
	 * Stops at the first entry that fails. The finally block closes the jar whether the check
	 * succeeds or throws.
	 */
	public void checkSignedJar(File file, String mandatoryCN) throws IOException, CertificateException {
		JarFile jar = new JarFile(file);
		try {
			// get all entries from jar file
			Enumeration<JarEntry> entries = jar.entries();

			while (entries.hasMoreElements()) {
				JarEntry entry = entries.nextElement();
				// entry don't contain signing details till we read it.
				InputStream is = jar.getInputStream(entry);
				// read input stream till end and close it
				readCompletely(is);
				// check jar entry
				checkSignedJarEntry(entry, mandatoryCN);
			}
		} finally {
			jar.close();
		}
	}

	
	/**
	 * A null mandatoryCN accepts any signer that validates, whatever its common name.
	 */
	public void checkSignedJarEntry(JarEntry entry, String mandatoryCN) throws IOException, CertificateException {
		// ignore verification for directories
		if (entry.isDirectory()) {
			return;
		}

		// ignore all entries from META-INF directory
		if (entry.getName().startsWith("META-INF/")) {
			return;
		}

		// entry is not signed exception
		Object[] signers = entry.getCertificates();
		// An unsigned entry yields null signers, for which checkSigned returns false, so this
		// throws.
		if (!checkSigned(signers, mandatoryCN)) {
			throw new CertificateException("Entry '" + entry.getName() + "' not signed by " + CN_IXVEZA_SOLUTIONS);
		}
	}

	private void readCompletely(InputStream inputStream) throws IOException, CertificateException {
		byte buffer[] = new byte[1024];
		while (inputStream.read(buffer) != -1);// read till end
		inputStream.close();
	}

	
	/**
	 * Tries the X.509 certificates in array order and returns true at the first one that both
	 * matches the name (or mandatoryCN is null) and validates. Other types are skipped. A null or
	 * empty array gives false.
	 */
	private boolean checkSigned(Object[] signers, String mandatoryCN) throws IOException, CertificateException {
		boolean signedByIxveza = false;
		if (signers != null) {
			for (Object signer : signers) {
				if (signer instanceof X509Certificate) {
					X509Certificate jarCert = (X509Certificate) signer;
					if (mandatoryCN == null || hasCommonName(jarCert, mandatoryCN)) {
						if (valid(jarCert, signers)) {
							signedByIxveza = true;
							break;
						}
					}
				}
			}
		}
		return signedByIxveza;
	}

	private boolean hasCommonName(X509Certificate cert, String commonName) {
		try {
			// Parses the subject's RFC 2253 name. For subject "CN=Foo,O=Bar", commonName "Foo"
			// matches but "foo" does not, because only the type comparison ignores case. An
			// unparsable name gives false.
			LdapName name = new LdapName(cert.getSubjectX500Principal().getName());
			for (Rdn rdn : name.getRdns()) {
				if ("CN".equalsIgnoreCase(rdn.getType()) && commonName.equals(String.valueOf(rdn.getValue()))) {
					return true;
				}
			}
		} catch (InvalidNameException e) {
			return false;
		}
		return false;
	}
		
	/**
	 * The keystore is reloaded on every call, and its trusted entries become the PKIX anchors.
	 * Failures in loading or setup are logged and give false. A failed path validation gives false
	 * without logging.
	 */
	private boolean valid(X509Certificate cert, Object[] allCerts) throws IOException, CertificateException {
		try {
			KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
			String filename = System.getProperty("java.home") + "/lib/security/cacerts";
			FileInputStream is = new FileInputStream(filename);
			String passphrase = "changeit";
			try {
				keystore.load(is, passphrase.toCharArray());
			} finally {
				is.close();
			}

			CertificateFactory cf = CertificateFactory.getInstance("X.509");

		    PKIXParameters params = new PKIXParameters(keystore);
		    // Revocation checking is off, so validation makes no CRL or OCSP lookups.
		    params.setRevocationEnabled(false);
		    CertPathValidator cpv = CertPathValidator.getInstance(CertPathValidator.getDefaultType());
		    List<Certificate> certChain = new ArrayList<Certificate>();
		    certChain.add(cert);
		    // The list starts with the signer, giving the leaf-first order that an X.509 CertPath
		    // uses.
		    addIssuer(cert, certChain, allCerts);

		    CertPathValidatorResult cpvResult = cpv.validate(cf.generateCertPath(certChain), params);
		    PKIXCertPathValidatorResult pkixResult = (PKIXCertPathValidatorResult)cpvResult;
		    TrustAnchor ta = pkixResult.getTrustAnchor();
		    X509Certificate trustedCert = ta.getTrustedCert();
		    
			// validate throws when the path does not chain to an anchor, so reaching this line
			// means the path validated.
			return trustedCert != null;
		} catch (IOException e) {
			Logger.getGlobal().log(Level.SEVERE, "Cannot open cacerts - rejecting certificate!", e);
			return false;
		} catch (KeyStoreException e) {
			Logger.getGlobal().log(Level.SEVERE, "Cannot open cacerts - rejecting certificate!", e);
			return false;
		} catch (InvalidAlgorithmParameterException e) {
			Logger.getGlobal().log(Level.SEVERE, "Cannot validate certificate - rejecting certificate!", e);
			return false;
		} catch (NoSuchAlgorithmException e) {
			Logger.getGlobal().log(Level.SEVERE, "Cannot validate certificate - rejecting certificate!", e);
			return false;
		} catch (CertPathValidatorException e) {
			return false;
		}
	}

	/**
	 * Recursively appends the first certificate whose subject equals the current issuer. For
	 * signers [leaf, intermediate, root] this gives [leaf, intermediate, root]. A self-signed root
	 * names itself as issuer, and because it is already in the chain, the contains check ends the
	 * recursion.
	 */
	private void addIssuer(X509Certificate cert, List<Certificate> chain, Object[] allCerts) {
		for (Object other : allCerts) {
			if (other instanceof X509Certificate) {
				X509Certificate otherCert = (X509Certificate) other;
				if (otherCert.getSubjectDN().equals(cert.getIssuerDN())) {
					if (!chain.contains(otherCert)) {
						chain.add(otherCert);
						addIssuer(otherCert, chain, allCerts);
					}
					break;
				}
			}
		}
		
	}
}
