/*
 * Uploads a profile's setup file as a multipart request and updates the local Profile from the
 * server's answer. setProfile must be called before execute, which also requires a logged-in
 * session. createRequest captures the profile's upload setup file before the multipart body is
 * built, so that subclasses' addRequestParts can use it. On success, either response handler
 * copies the uploaded file into the profile and marks the profile published or up to date. When
 * the body is not empty, the profile's properties are first replaced by the server's values.
 */
package de.ixveza.eclipse.launcher.communication.utils;

import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.utils.HttpUtils;
import de.ixveza.eclipse.launcher.utils.IOUtils;
import de.ixveza.eclipse.launcher.utils.LogManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.logging.Level;

import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;

public abstract class ProfileSetupFileMultipartRequest extends MultipartRequest<Void> {

	protected Profile profile;
	protected File setupFile;

	public ProfileSetupFileMultipartRequest(HttpRequestContext requestContext, String restUrlPattern) {
		super(requestContext, restUrlPattern);
	}

	@Override
	protected Request createRequest(URI uri) {
		// Set before super.createRequest because that call invokes addRequestParts, which depends
		// on setupFile.
		setupFile = getProfile().getUploadSetupFile();
		return super.createRequest(uri);
	}

	/**
	 * Guesses a MIME type from the file name, using application/octet-stream when none is known.
	 * It appends a UTF-8 charset only when the file is detected as UTF-8. An IOException from that
	 * check is logged and the type is returned without a charset.
	 */
	protected ContentType getContentTypeForSetupFile() {
		String guessedContentType = URLConnection.guessContentTypeFromName(setupFile.getName());
		Charset charset = null;
		if (guessedContentType == null) {
			guessedContentType = "application/octet-stream";
		}
		try {
			if (IOUtils.get().isUTF8EncodedResource(setupFile)) {
				charset = StandardCharsets.UTF_8;
			}
		} catch (IOException e) {
			getApplication().log(Level.WARNING, "Could not extract charset from setup file, falling back to 'utf-8' default.", e);
		}
		ContentType result = ContentType.parse(guessedContentType);
		if (charset != null) {
			result = result.withCharset(charset);
		}
		return result;
	}

	@Override
	public Void execute() throws IOException {
		// Both checks run before any request is built, so a missing login or profile fails without
		// network traffic.
		if (!getApplication().isSessionLoggedIn()) throw new IOException("Cannot upload Profile Setup without being logged in");
		if (getProfile() == null) throw new NullPointerException("There is no profile to upload");
		return super.execute();
	}

	@Override
	protected Void handleEmptyResponse() throws IOException {
		// An empty response means the server sent no properties; the profile keeps its current
		// properties but is still marked uploaded.
		handleUploadedSetupFile();
		handleUploaded();
		return null;
	}

	@Override
	protected Void handleEntity(BufferedReader reader) throws IOException {
		handleOnlineProfileProperties(reader);
		handleUploadedSetupFile();
		handleUploaded();
		return null;
	}

	protected void handleUploaded() throws IOException {
		// Private profiles become published; all others are marked up to date.
		if (profile.isPrivate()) {
			profile.published();
		} else {
			profile.uptodate();
		}
	}

	protected void handleUploadedSetupFile() throws IOException {
		Profile profile = getProfile();
		profile.copyUploadedSetupFile(setupFile);
	}

	/**
	 * Parses a form-urlencoded body and replaces the profile's properties with it. A blank body
	 * changes nothing. A returned id that differs from the local one, including a missing id, is
	 * only accepted when the profile is not online and applyProfileIdChange returns true.
	 * Otherwise an IllegalStateException is thrown.
	 */
	protected void handleOnlineProfileProperties(BufferedReader reader) throws IOException {
		String content = IOUtils.get().readStringFromStream(reader);
		if (content.trim().isEmpty()) {
			return;
		}
		Map<String, String> profileProperties = HttpUtils.fromFormUrlEncoded(content);
		String id = Profile.ProfileProperty.PROFILE_ID.get(profileProperties);
		if (!profile.getId().equals(id)) {
			// maybe there has been an id change -- otherwise, this should cause an error!
			if (profile.isOnline() || !applyProfileIdChange(id)) throw new IllegalStateException("Unexpected result when uploading profile '" + profile.getId() + "': profileId received was '"
					+ id
					+ "'.");
		}

		String version = Profile.ProfileProperty.VERSION.get(profileProperties);
		// The substituted version is only logged, for example local version 3 logs "(local) 3";
		// the property map itself is not changed.
		if (version == null) version = "(local) " + profile.getVersion();

		LogManager.get().log(Level.FINER, "Updating local properties for profile {0} with version {1}", id, version);

		profile.setProperties(profileProperties);
	}

	/**
	 * The default always refuses, so in this class any id mismatch throws; subclasses may override
	 * to accept a new id.
	 */
	protected boolean applyProfileIdChange(String id) {
		return false;
	}

	public Profile getProfile() {
		return profile;
	}

	public ProfileSetupFileMultipartRequest setProfile(Profile profile) {
		this.profile = profile;
		return this;
	}

}
