/*
 * Starts an OAuth login by posting the chosen service to the redirect endpoint. createRequest
 * sends the form body service=<name> with a fixed Redirect-Anchor header. The form-url-encoded
 * reply is decoded, and its redirect and state values become an OAuthRedirectInfo. setService
 * should be called before the request runs.
 */
package de.ixveza.eclipse.launcher.communication.utils;

import de.ixveza.eclipse.launcher.communication.OAuthRedirectInfo;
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

public class GetOAuthLoginRequest extends RequestTemplate<OAuthRedirectInfo> {

	private String service;

	public GetOAuthLoginRequest(HttpRequestContext requestContext) {
		super(requestContext, "auth/oauth/redirect");
	}

	@Override
	protected Request createRequest(URI uri) {
		Request request = Request.Post(uri);

		request.setHeader("Content-Type", ContentType.APPLICATION_FORM_URLENCODED.toString());
		// Every login request carries the fixed anchor value iam in this header.
		request.setHeader("Redirect-Anchor", "iam");

		// The service value is concatenated without encoding, and a null service becomes the text
		// service=null.
		String serviceString = "service=" + getService();

		StringEntity entity = new StringEntity(serviceString, StandardCharsets.UTF_8);
		entity.setContentType(ContentType.APPLICATION_FORM_URLENCODED.toString());
		request.body(entity);

		return request;
	}

	@Override
	protected OAuthRedirectInfo handleEntity(BufferedReader reader) throws IOException {
		Map<String, String> properties = HttpUtils.fromFormUrlEncoded(IOUtils.get().readStringFromStream(reader));
		// The two fields are read from the decoded reply under the keys redirect and state.
		return new OAuthRedirectInfo(properties.get("redirect"), properties.get("state"));
	}

	public String getService() {
		return service;
	}

	public GetOAuthLoginRequest setService(String service) {
		this.service = service;
		return this;
	}
}
