package de.ixveza.eclipse.launcher.utils;

/**
 * File extensions used for profile setup files; each includes the leading dot.
 */
public class ProfileConfiguration {
	/**
	 * File extension for plain {@code .setup} files.
	 */
	public static final String PLAIN_SETUP_FILE_EXTENSION = ".setup";

	public static final String ESF_FILE_EXTENSION = ".esf";
}
