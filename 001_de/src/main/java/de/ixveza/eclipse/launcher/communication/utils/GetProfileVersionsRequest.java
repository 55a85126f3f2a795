/*
 * Requests the version list of a profile with a GET and returns the response body as raw text. The
 * nested ProfileVersion pairs a version number with an update date and exposes both through
 * getters.
 */
package de.ixveza.eclipse.launcher.communication.utils;

import de.ixveza.eclipse.launcher.utils.IOUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URI;
import java.util.Date;

import org.apache.http.client.fluent.Request;

public class GetProfileVersionsRequest extends RequestTemplate<String> {

	public static class ProfileVersion {
		private Integer version;
		private Date updated;

		public Integer getVersion() {
			return version;
		}

		public Date getUpdated() {
			return updated;
		}
	}

	public GetProfileVersionsRequest(HttpRequestContext requestContext, String profileId) {
		super(requestContext, "secure/eclipse/profile/" + profileId + "/versions");
	}

	@Override
	protected Request createRequest(URI uri) {
		return Request.Get(uri);
	}

	@Override
	protected String handleEntity(BufferedReader reader) throws IOException {
		String content = IOUtils.get().readStringFromStream(reader);

		// The body is returned unparsed.
		return content;
	}
}
