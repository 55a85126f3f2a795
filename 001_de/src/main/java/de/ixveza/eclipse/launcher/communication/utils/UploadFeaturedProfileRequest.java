/*
 * Sends a profile's properties as a UTF-8 form-encoded POST to a create endpoint whose path holds
 * the owner's email, then applies the form-encoded reply back onto the same Profile object. The
 * caller sets the profile and email through the chained setters before calling execute. execute
 * refuses to run without a logged-in session. The overridden hooks supply the resolved URI and the
 * request body, and they consume the reply. The reply gives the profile its server id, marks it
 * online and replaces its properties.
 */
package de.ixveza.eclipse.launcher.communication.utils;

import de.ixveza.eclipse.launcher.communication.NotLoggedInIOException;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.utils.HttpUtils;
import de.ixveza.eclipse.launcher.utils.LogManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

public class UploadFeaturedProfileRequest extends RequestTemplate<Void> {
	/**
	 * Both the source of the request body and the object updated from the reply; it must be set
	 * before the request is built, or getProfile().toProperties() throws a NullPointerException.
	 */
	private Profile featuredProfile;
	private String email;

	public UploadFeaturedProfileRequest(HttpRequestContext requestContext) {
		super(requestContext, "secure/account/bymail/{0}/ownedFeaturedProfiles/create");
	}

	@Override
	protected String createRequestUri() {
		// A missing email fails here, before any body is built, because the path template needs it
		// to fill the single placeholder.
		if (getEmail() == null) {
			throw new NullPointerException("There is no email to upload the profile under");
		}
		return resolveUri(getEmail());
	}

	@Override
	public Void execute() throws IOException {
		// Checked before delegating, so an unauthenticated call fails without building or sending
		// anything.
		if (!getApplication().isSessionLoggedIn()) {
			throw new NotLoggedInIOException("Cannot upload Profile without being logged in");
		}
		return super.execute();
	}

	@Override
	protected Request createRequest(java.net.URI uri) {
		Request request = Request.Post(uri);
		String encodedProfile = HttpUtils.toFormUrlEncoded(getProfile().toProperties());
		StringEntity entity = new StringEntity(encodedProfile, StandardCharsets.UTF_8);
		entity.setContentType(ContentType.APPLICATION_FORM_URLENCODED.toString());
		request.body(entity);
		// The header names UTF-8 explicitly, matching the charset the entity was encoded with,
		// while the entity's own content type carries no charset.
		request.setHeader("Content-Type", ContentType.APPLICATION_FORM_URLENCODED.withCharset(StandardCharsets.UTF_8).toString());
		return request;
	}

	@Override
	protected Void handleEntity(BufferedReader reader) throws IOException {
		Map<String, String> result = new LinkedHashMap<>();
		HttpUtils.fromFormUrlEncoded(reader, result);
		String id = Profile.ProfileProperty.PROFILE_ID.get(result);
		String version = Profile.ProfileProperty.VERSION.get(result);
		Profile uploadedProfile = getProfile();
		// Since && binds tighter than ||, this rejects a reply with no id, or one whose id differs
		// from an already-online profile's id; an offline profile accepts any non-null id, e.g.
		// local id "tmp" and reply id "42" pass.
		if (id == null || uploadedProfile.isOnline() && !id.equals(uploadedProfile.getId())) {
			throw new IllegalStateException("Unexpected result when uploading profile '" + uploadedProfile.getId() + "': profileId received was '" + id + "'.");
		}
		getApplication().log(Level.INFO, "Profile " + uploadedProfile + " uploaded as id '" + id + "'");
		// The profile is marked online before its id is changed to the server's.
		uploadedProfile.setOnline(true);
		uploadedProfile.changeId(id);
		LogManager.get().log(Level.FINER, "Updating local properties for profile {0} with version {1}", id, version);
		// Replaces the profile's properties with the whole reply map, including the returned id
		// and version.
		featuredProfile.setProperties(result);
		return null;
	}

	public Profile getProfile() {
		return featuredProfile;
	}

	public UploadFeaturedProfileRequest setProfile(Profile profile) {
		this.featuredProfile = profile;
		return this;
	}

	public String getEmail() {
		return email;
	}

	public UploadFeaturedProfileRequest setEmail(String email) {
		this.email = email;
		return this;
	}

	/**
	 * Uploads are permitted only when this request is not marked read-only.
	 */
	@Override
	protected boolean isUploadAllowed() {
		return !isReadOnlyRequest();
	}
}
