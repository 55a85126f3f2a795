/*
 * Posts a profile's properties, form-url-encoded in UTF-8, to the endpoint that updates its
 * featured state, and parses the reply into a Profile. createRequestUri passes the profile's own
 * id to resolveUri, so the profile must be set before execute, which checks for it first.
 */
package de.ixveza.eclipse.launcher.communication.utils;

import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.utils.HttpUtils;
import de.ixveza.eclipse.launcher.utils.IOUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

public class UpdateFeaturedProfileRequest extends RequestTemplate<Profile> {

	private Profile profile;

	public UpdateFeaturedProfileRequest(HttpRequestContext requestContext, String id) {
		super(requestContext, "secure/eclipse/profile/" + id + "/update/featured");
	}

	@Override
	protected Request createRequest(URI uri) {
		Request request = Request.Post(uri);
		Map<String, String> properties = getProfile().toProperties();
		String encodedProfile = HttpUtils.toFormUrlEncoded(properties);
		StringEntity entity = new StringEntity(encodedProfile, StandardCharsets.UTF_8);
		entity.setContentType(ContentType.APPLICATION_FORM_URLENCODED.toString());
		request.body(entity);
		request.setHeader("Content-Type",
				ContentType.APPLICATION_FORM_URLENCODED.withCharset(StandardCharsets.UTF_8).toString());
		return request;
	}

	@Override
	protected String createRequestUri() {
		// Builds the URI from the set profile's id, which is read here, so a null profile would
		// fail at this point as well.
		return resolveUri(getProfile().getId());
	}

	@Override
	public Profile execute() throws IOException {
		// Fails fast with a clear message before createRequestUri or createRequest could
		// dereference a null profile.
		if (getProfile() == null) {
			throw new NullPointerException("There is no profile to update.");
		}
		return super.execute();
	}

	@Override
	protected Profile handleEmptyResponse() {
		return null;
	}

	@Override
	protected Profile handleEntity(BufferedReader reader) throws IOException {
		String content = IOUtils.get().readStringFromStream(reader);
		Map<String, String> profileProperties = HttpUtils.fromFormUrlEncoded(content);
		Profile profile = Profile.fromProperties(getApplication(), profileProperties);
		return profile;
	}

	public Profile getProfile() {
		return profile;
	}

	public UpdateFeaturedProfileRequest setProfile(Profile profile) {
		this.profile = profile;
		return this;
	}

}
