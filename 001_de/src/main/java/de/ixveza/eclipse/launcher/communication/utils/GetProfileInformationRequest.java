/*
 * Fetches a specific version of a profile with a GET that carries a version parameter. The reply
 * is a form-url-encoded property map applied to a new Profile directly, without
 * Profile.fromProperties or the online check. UPSTREAM_ID and CATEGORIES are set to null in that
 * map before it is applied.
 */
package de.ixveza.eclipse.launcher.communication.utils;

import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.utils.HttpUtils;
import de.ixveza.eclipse.launcher.utils.IOUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.apache.http.client.fluent.Request;
import org.apache.http.client.utils.URIBuilder;

public class GetProfileInformationRequest extends RequestTemplate<Profile> {
	private Integer version;

	public GetProfileInformationRequest(HttpRequestContext requestContext, String profileId, Integer version) {
		super(requestContext, "secure/eclipse/profile/" + profileId + "/get");
		this.version = version;
	}

	@Override
	protected Request createRequest(URI uri) {
		URIBuilder builder = new URIBuilder(uri);
		// Unboxing a null version throws NullPointerException here, so a version must be supplied.
		builder.addParameter("version", Integer.toString(version));
		try {
			return Request.Get(builder.build());
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected Profile handleEntity(BufferedReader reader) throws IOException {
		String content = IOUtils.get().readStringFromStream(reader);
		Map<String, String> profileProperties = HttpUtils.fromFormUrlEncoded(content);
		Profile profile = new Profile();
		// Null is put for these two properties before the map is applied to the profile.
		Profile.ProfileProperty.UPSTREAM_ID.put(profileProperties, null);
		Profile.ProfileProperty.CATEGORIES.put(profileProperties, null);
		profile.setProperties(profileProperties);
		return profile;
	}
}
