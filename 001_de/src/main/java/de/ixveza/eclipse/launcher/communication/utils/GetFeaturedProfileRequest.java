/*
 * Asks the server for a profile matching a feature selection. createRequest adds the features
 * string as a query parameter to a GET. The form-url-encoded reply becomes a Profile through
 * Profile.fromProperties, and the profile is flagged online when it is publicly reachable.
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

public class GetFeaturedProfileRequest extends RequestTemplate<Profile> {
	/**
	 * Sent unchanged as the features query parameter; URIBuilder encodes it.
	 */
	private String features;

	public GetFeaturedProfileRequest(HttpRequestContext requestContext, String profileId, String features) {
		super(requestContext, "secure/featured/match");
		this.features = features;
	}

	@Override
	protected Request createRequest(URI uri) {
		URIBuilder uriBuilder = new URIBuilder(uri);
		uriBuilder.addParameter("features", features);
		try {
			return Request.Get(uriBuilder.build());
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected Profile handleEntity(BufferedReader reader) throws IOException {
		String content = IOUtils.get().readStringFromStream(reader);
		Map<String, String> profileProperties = HttpUtils.fromFormUrlEncoded(content);
		Profile profile = Profile.fromProperties(getApplication(), profileProperties);
		// && binds tighter than ||, so the profile is online if it is not private, or if it is
		// private and its public version exists and is online.
		if (!profile.isPrivate() || profile.getPublicVersion() != null && profile.getPublicVersion().isOnline()) {
			profile.setOnline(true);
		}
		return profile;
	}
}
