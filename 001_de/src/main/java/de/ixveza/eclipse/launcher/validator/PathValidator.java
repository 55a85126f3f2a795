package de.ixveza.eclipse.launcher.validator;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.communication.HttpException;
import de.ixveza.eclipse.launcher.utils.OSUtils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Validates if a given {@link String} targets an installation of eclipse or
 * if it targets an installation profile.
 *
 */
public class PathValidator {

	public enum Status {
		PATH_NOT_VALID, PROFILE_ID_NOT_VALID, PROFILE_NOT_AVAILABLE, PROFILE_NOT_FOUND, PROFILE_NOT_AUTHORIZED, PROFILE_ACCESS_ERROR, OK
	}

	public enum Type {
		/**
		 * IMPORT: a profile export file.
		 */
		LOCAL, ONLINE, IMPORT
	}

	private Type type;

	private Status status;

	private Launcher launcher;

	private String profilesId;

	public Status getStatus() {
		return status;
	}

	public Type getType() {
		return type;
	}

	public PathValidator(Launcher launcher) {
		this.launcher = launcher;
	}

	public String getProfilesId() {
		return this.profilesId;
	}

	/**
	 * Also stores the id in the field. It keeps the text after the last '/', e.g. ".../p/abc12"
	 * gives "abc12"; more than six characters throws.
	 */
	private String matchProfilesId(String fullProfilesUrl) {
		this.profilesId = fullProfilesUrl.substring(fullProfilesUrl.lastIndexOf("/") + 1);
		if (this.profilesId.length() > 6) {
			throw new IllegalArgumentException("invalid Profile id" + this.profilesId);
		}
		return this.profilesId;
	}

	/**
	 * Sets type and status for the getters. A value matching an http(s) URL under the application
	 * path plus an alphanumeric id is online; anything else is checked as a local directory.
	 */
	public Status validatePath(String path) {
		String applicationPath = launcher.getAbsolutePathToApplication();
		if (!applicationPath.endsWith("/")) {
			applicationPath += "/";
		}
		// Each '/' of the application path may appear single or doubled in the URL.
		Pattern pattern = Pattern.compile("http(s)?://" + applicationPath.replace("/", "//?") + "([a-zA-Z0-9]+)");
		String pathToBrowse = path;
		// Only values under six characters count as a bare id.
		if (path.length() < 6) {
			// a short value is treated as a profile id
			pathToBrowse = applicationPath + path;
		}
		if (!path.startsWith("http")) {
			// add a scheme if the value has none
			pathToBrowse = "https://" + pathToBrowse;
		}
		Matcher matcher = pattern.matcher(pathToBrowse);
		if (matcher.matches()) {
			this.type = Type.ONLINE;
			try {
				this.profilesId = matchProfilesId(pathToBrowse);

				if (this.launcher.getCommunication().isProfileAccessAllowed(this.profilesId)) {
					return this.status = Status.OK;
				} else {
					return this.status = Status.PROFILE_NOT_AVAILABLE;
				}
			} catch (Exception e) {
				launcher.log(Level.FINE, "Error while trying to receive profile", path);
				return this.status = Status.PROFILE_ID_NOT_VALID;
			}
		} else {
			this.type = Type.LOCAL;
			// The local check uses the value as given, not the completed URL.
			return status = validateEclipseInstallation(new File(path));
		}
	}

	/**
	 * Like {@link #validatePath(String)}. With allowImport an existing file is a profile export
	 * file ({@link Type#IMPORT}). An online profile that cannot be read is told apart as not found,
	 * not authorized or an access error.
	 */
	public Status validatePath(String path, boolean allowImport) {
		if (allowImport && new File(path).isFile()) {
			this.type = Type.IMPORT;
			return this.status = Status.OK;
		}
		if (validatePath(path) == Status.PROFILE_NOT_AVAILABLE) {
			try {
				launcher.getCommunication().readProfile(this.profilesId);
				this.status = Status.OK;
			} catch (HttpException e) {
				this.status = e.getCode() == HttpURLConnection.HTTP_NOT_FOUND ? Status.PROFILE_NOT_FOUND
						: e.getCode() == HttpURLConnection.HTTP_UNAUTHORIZED || e.getCode() == HttpURLConnection.HTTP_FORBIDDEN ? Status.PROFILE_NOT_AUTHORIZED : Status.PROFILE_ACCESS_ERROR;
			} catch (Exception e) {
				this.status = Status.PROFILE_ACCESS_ERROR;
			}
		}
		return this.status;
	}

	/**
	 * Checks if the supplied {@link File} is a valid eclipse installation.
	 *
	 * @param path the installation directory
	 * @return {@link Status#OK} if the installation is valid or
	 *         {@link Status#PATH_NOT_VALID} if not
	 */
	private Status validateEclipseInstallation(File path) {
		return OSUtils.get().isValidEclipseInstallation(path) ? Status.OK : Status.PATH_NOT_VALID;
	}

	/**
	 * Checks the response code of the specified url.
	 *
	 * @param path the url to check
	 * @return {@link Status#OK} for 200, {@link Status#PROFILE_NOT_AVAILABLE}
	 *         for 503, otherwise {@link Status#PROFILE_ID_NOT_VALID}
	 * @throws IOException if an unexpected <code>IOException</code> occurs
	 */
	private static Status tryToBrowseProfile(String path) throws IOException {
		URL url = new URL(path);
		URLConnection connection = url.openConnection();
		if (connection instanceof HttpURLConnection) {
			HttpURLConnection con = ((HttpURLConnection) connection);
			int responseCode = con.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				return Status.OK;
			}
			if (responseCode == HttpURLConnection.HTTP_UNAVAILABLE) {
				return Status.PROFILE_NOT_AVAILABLE;
			}
		}
		return Status.PROFILE_ID_NOT_VALID;
	}
}
