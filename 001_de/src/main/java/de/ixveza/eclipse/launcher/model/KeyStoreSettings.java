package de.ixveza.eclipse.launcher.model;

import java.io.Serializable;

/**
 * The trust store the launcher's HTTP requests use, kept in the model. No path means the bundled
 * store; a custom store is one the user imported, and an additional certificate is added to
 * whichever store is loaded. The changed flag tells the request context to load the store again.
 */
public class KeyStoreSettings implements Serializable {

	private static final long serialVersionUID = 1L;

	private String keyStorePath;
	private String keyStorePassword;
	private boolean keyStoreChanged;
	private boolean customKeyStore;
	private String additonalCerrtificate;

	public String getKeyStorePath() {
		return keyStorePath;
	}

	public void setKeyStorePath(String keyStorePath) {
		this.keyStorePath = keyStorePath;
	}

	public String getKeyStorePassword() {
		return keyStorePassword;
	}

	public void setKeyStorePassword(String keyStorePassword) {
		this.keyStorePassword = keyStorePassword;
	}

	public boolean isKeyStoreChanged() {
		return keyStoreChanged;
	}

	public void setKeyStoreChanged(boolean keyStoreChanged) {
		this.keyStoreChanged = keyStoreChanged;
	}

	public boolean isCustomKeyStore() {
		return customKeyStore;
	}

	public void setCustomKeyStore(boolean customKeyStore) {
		this.customKeyStore = customKeyStore;
	}

	/**
	 * The path of a certificate file added to the loaded store, or null.
	 */
	public String getAdditonalCerrtificate() {
		return additonalCerrtificate;
	}

	public void setAdditonalCerrtificate(String additonalCerrtificate) {
		this.additonalCerrtificate = additonalCerrtificate;
	}
}
