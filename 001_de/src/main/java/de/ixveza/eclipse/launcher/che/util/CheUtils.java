package de.ixveza.eclipse.launcher.che.util;

import de.ixveza.eclipse.launcher.ApplicationInterface;
import de.ixveza.eclipse.launcher.core.utils.IdGenerator;
import de.ixveza.eclipse.launcher.core.utils.OSUtils;
import de.ixveza.eclipse.launcher.model.Profile;

import java.io.File;

/**
 * Utility methods for Che profiles.
 *
 */
public class CheUtils {

	private CheUtils() {

	}

	/**
	 * Returns the CDI directory in the local data directory, creating it if
	 * it does not exist yet.
	 * 
	 * @param app the user application
	 * @return the CDI directory
	 */
	public static File getCDIDirectory(final ApplicationInterface app) {
		final File cdiDir = new File(app.getLocalDataDirectory(), ".cdi");
		if (!cdiDir.exists()) {
			// mkdir creates only ".cdi" itself, so the local data directory must already exist.
			// The File is returned whether or not creation succeeded.
			cdiDir.mkdir();
		}
		return cdiDir;
	}

	/**
	 * Retrieves the os specific path variable.
	 * 
	 * @return the path variable for the actual os
	 */
	public static String getOSPathVariable() {
		// Windows environment variable names are matched case-insensitively and are conventionally
		// spelled "Path". Other systems need the exact name "PATH".
		return OSUtils.get().IS_OS_WINDOWS ? "Path" : "PATH";
	}

	/**
	 * Determines if the given profile is a Che profile
	 * 
	 * @param profile the profile to check
	 * @return true, if the given profile is a Che profile, otherwise false.
	 */
	public static boolean isCheProfile(final Profile profile) {
		return profile != null && profile.hasCategory("cheProfileCategory");
	}

	/**
	 * Determines if the given profile is a Che workspace profile
	 * 
	 * @param profile the profile to check
	 * @return true, if the given profile is a Che workspace profile, otherwise
	 *         false.
	 */
	public static boolean isCheWorkspaceProfile(final Profile profile) {
		return profile != null && profile.hasCategory("cheWorkspaceCategory");
	}

	/**
	 * Determines if the given id belongs to the Che management profile
	 * 
	 * @param id the id to check
	 * @return true, if the given id belongs to the Che management profile,
	 *         otherwise false.
	 */
	public static boolean isCheManagementProfile(final String id) {
		// Only an exact id match counts. Unlike the installer check below, no htmlId form is
		// accepted.
		return id != null && "eclipse-che-management".equals(id);
	}

	/**
	 * Determines if the given profile is the Che management profile
	 * 
	 * @param profile the profile to check
	 * @return true, if the given profile is the Che management profile,
	 *         otherwise false.
	 */
	public static boolean isCheManagementProfile(final Profile profile) {
		// A null profile gives false rather than an exception.
		return profile != null && isCheManagementProfile(profile.getId());
	}

	/**
	 * Determines if the given id belongs to the Che installer profile
	 * 
	 * @param id the id to check
	 * @return true, if the given id belongs to the Che installer profile,
	 *         otherwise false.
	 */
	public static boolean isCheInstallerProfile(final String id) {
		// Matches either the raw id or an id whose IdGenerator.htmlId form equals "eclipse-che".
		return id != null && ("eclipse-che".equals(id) || IdGenerator.htmlId(id).equals("eclipse-che"));
	}
}
