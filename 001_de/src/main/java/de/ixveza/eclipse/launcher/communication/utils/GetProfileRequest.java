/*
 * Fetches one profile by id with a plain GET. The form-url-encoded reply is decoded and turned
 * into a Profile through Profile.fromProperties with the application. The profile is then marked
 * online when it is not private, or when it is private and its public version exists and is
 * online.
 */
package de.ixveza.eclipse.launcher.communication.utils;

import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.utils.HttpUtils;
import de.ixveza.eclipse.launcher.utils.IOUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URI;
import java.util.Map;

import org.apache.http.client.fluent.Request;

public class GetProfileRequest extends RequestTemplate<Profile> {

	public GetProfileRequest(HttpRequestContext requestContext, String profileId) {
		super(requestContext, "secure/eclipse/profile/" + profileId + "/get");
	}

	@Override
	protected Request createRequest(URI uri) {
		return Request.Get(uri);
	}

	@Override
	protected Profile handleEntity(BufferedReader reader) throws IOException {
		String content = IOUtils.get().readStringFromStream(reader);
		Map<String, String> profileProperties = HttpUtils.fromFormUrlEncoded(content);
		Profile profile = Profile.fromProperties(getApplication(), profileProperties);
		// With && before ||, for example a private profile whose public version is offline stays
		// not online.
		if (!profile.isPrivate() || profile.getPublicVersion() != null && profile.getPublicVersion().isOnline()) {
			profile.setOnline(true);
		}
		return profile;
	}
}
