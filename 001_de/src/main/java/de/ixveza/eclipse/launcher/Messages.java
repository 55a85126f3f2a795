package de.ixveza.eclipse.launcher;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * User-visible texts of the launcher, read from messages.properties in this package.
 */
public class Messages {
	private static final String BUNDLE_NAME = "de.ixveza.eclipse.launcher.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	/**
	 * A key the bundle lacks gives "!key!"; Launcher.showMessage relies on that to tell a key from
	 * plain text.
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
