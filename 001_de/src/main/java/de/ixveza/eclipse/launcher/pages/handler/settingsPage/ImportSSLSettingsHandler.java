/*
 * Imports a keystore, an extra certificate, or both into the launcher's local data directory and
 * records them in the model's KeyStoreSettings. The parameters are the keystore path, the keystore
 * password and the certificate path. The keystore is handled first, so a newly set keystore path
 * stops the bundled default store from being copied for the certificate. If either changed, a
 * connectivity request checks the new settings; if it fails, the SSL settings are cleared and
 * checked again.
 */
package de.ixveza.eclipse.launcher.pages.handler.settingsPage;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.Messages;
import de.ixveza.eclipse.launcher.model.KeyStoreSettings;
import de.ixveza.eclipse.launcher.model.Model;
import de.ixveza.eclipse.launcher.pages.handler.SimpleActionHandler;
import de.ixveza.eclipse.launcher.utils.LogManager;
import de.ixveza.eclipse.launcher.utils.MessageType;
import de.ixveza.eclipse.launcher.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Objects;
import java.util.logging.Level;

public class ImportSSLSettingsHandler extends SimpleActionHandler {

	@Override
	public Object action(final Launcher launcher, final String id, final String... parameters) throws Exception {
		final String keystore = parameters[0];
		final String password = parameters[1];
		Model model = launcher.getModel();
		KeyStoreSettings keyStoreSettings = model.getKeyStoreSettings();
		boolean keystoreChanged = handleKeystore(launcher, keyStoreSettings, keystore, password);
		boolean certificateChanged = handleCertificate(launcher, keyStoreSettings, parameters[2]);

		// The check runs only after a change; skipped or rejected inputs return null, with any
		// validation message already shown.
		if (keystoreChanged || certificateChanged) {
			try {
				launcher.getRequestFactory().createCanCommunicateRequest().execute();
				return launcher.showMessage(MessageType.SUCCESS, Messages.getString("SSLConfiguration.Validation.Success"));
			} catch (Exception e) {
				// The reset comes before the error message, so settings that just failed the check
				// are not kept.
				reset(launcher, keyStoreSettings);
				return launcher.showMessage(MessageType.VALIDATION_ERROR, Messages.getString("SSLConfiguration.Validation.Error"));
			}
		}
		return null;
	}

	private boolean handleCertificate(Launcher launcher, KeyStoreSettings keyStoreSettings, String certificate) throws IOException {
		if (!StringUtils.isNullOrEmpty(certificate)) {
			File certificateFile = new File(certificate);
			// The stored value is the path of the copy in the data directory, so this no-change
			// match holds only when that copy itself is submitted again.
			if (Objects.equals(keyStoreSettings.getAdditonalCerrtificate(), certificateFile.getAbsolutePath())) {
				return false;
			}
			if (!certificateFile.exists()) {
				launcher.showMessage(MessageType.VALIDATION_ERROR, Messages.getString("SSLConfiguration.Validation.NotExists.Certificate"));
				return false;
			}
			// With no keystore set yet, the bundled trust store is copied to cacerts in the data
			// directory, replacing any earlier copy, and becomes the keystore along with its fixed
			// password.
			if (StringUtils.isNullOrEmpty(keyStoreSettings.getKeyStorePath())) {
				File importTarget = new File(launcher.getLocalDataDirectory(), "cacerts");
				try (InputStream defaultKeystoreIS = launcher.getResource("utils/ixveza-and-ca-ssltrust.store").openStream()) {
					Files.copy(defaultKeystoreIS, importTarget.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				keyStoreSettings.setKeyStorePath(importTarget.getAbsolutePath());
				keyStoreSettings.setKeyStorePassword("trustme");
			}
			File certificateTarget = new File(launcher.getLocalDataDirectory(), certificateFile.getName());
			// This copy replaces a file of the same name already in the data directory.
			Files.copy(certificateFile.toPath(), certificateTarget.toPath(), StandardCopyOption.REPLACE_EXISTING);
			keyStoreSettings.setAdditonalCerrtificate(certificateTarget.getAbsolutePath());
			keyStoreSettings.setKeyStoreChanged(true);
			return true;
		}
		return false;
	}

	private boolean handleKeystore(Launcher launcher, KeyStoreSettings keyStoreSettings, String keystore, final String password) throws IOException {
		if (!StringUtils.isNullOrEmpty(keystore)) {
			File importSource = new File(keystore);
			// The same no-change test as for certificates: only the path of the data-directory
			// copy matches.
			if (Objects.equals(keyStoreSettings.getKeyStorePath(), importSource.getAbsolutePath())) {
				return false;
			}
			if (!importSource.exists()) {
				launcher.showMessage(MessageType.VALIDATION_ERROR, Messages.getString("SSLConfiguration.Validation.NotExists.Keystore"));
				return false;
			}
			// The copy keeps the source file name, so a later keystore with the same name
			// overwrites this one.
			File importTarget = new File(launcher.getLocalDataDirectory(), importSource.getName());
			Files.copy(importSource.toPath(), importTarget.toPath(), StandardCopyOption.REPLACE_EXISTING);
			keyStoreSettings.setKeyStorePath(importTarget.getAbsolutePath());
			keyStoreSettings.setKeyStorePassword(password);
			keyStoreSettings.setKeyStoreChanged(true);
			// Only a keystore import marks the store as custom; adding a certificate does not.
			keyStoreSettings.setCustomKeyStore(true);
			return true;
		}
		return false;
	}

	/**
	 * Clears every SSL setting but still flags them as changed, then checks communication again; a
	 * failure at this point is only logged, because the caller already reports the validation
	 * error.
	 */
	private void reset(Launcher launcher, KeyStoreSettings settings) {
		settings.setAdditonalCerrtificate(null);
		settings.setCustomKeyStore(false);
		settings.setKeyStoreChanged(true);
		settings.setKeyStorePassword(null);
		settings.setKeyStorePath(null);
		try {
			launcher.getRequestFactory().createCanCommunicateRequest().execute();
		} catch (Exception e) {
			LogManager.get().log(Level.WARNING, "Default settings are failing", e);
		}
	}

}
