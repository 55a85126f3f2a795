/*
 * Sends a form-encoded POST to "auth/oauth/login" carrying the service, state and login token,
 * then blocks until the server answers. The reply is parsed as form-encoded text, and a non-empty
 * "email" value is stored on the application as the session email, together with a logged-in flag,
 * before being returned. The setters return this, so callers can chain them. All three values must
 * be set before the request is built, because createRequest reads them then.
 */
package de.ixveza.eclipse.launcher.communication.utils;

import de.ixveza.eclipse.launcher.utils.HttpUtils;
import de.ixveza.eclipse.launcher.utils.IOUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.apache.http.HttpHeaders;
import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

public class WaitForOAuthLoginRequest extends RequestTemplate<String> {

	private String service;
	private String state;
	private String loginToken;

	public WaitForOAuthLoginRequest(HttpRequestContext requestContext) {
		super(requestContext, "auth/oauth/login");
	}

	@Override
	protected Request createRequest(URI uri) {
		Request request = Request.Post(uri);
		request.addHeader(HttpHeaders.CONTENT_TYPE, ContentType.APPLICATION_FORM_URLENCODED.toString());
		Map<String, String> parameters = new HashMap<>();
		parameters.put("service", getService());
		parameters.put("state", getState());
		// The server expects the login token under the form key "token", not "loginToken".
		parameters.put("token", getLoginToken());
		final String paramString = HttpUtils.toFormUrlEncoded(parameters);
		StringEntity entity = new StringEntity(paramString, StandardCharsets.UTF_8);
		entity.setContentType(ContentType.APPLICATION_FORM_URLENCODED.toString());
		request.body(entity);
		return request;
	}

	@Override
	protected Request configureRequest(Request request, URI uri) throws IOException {
		Request configuredRequest = super.configureRequest(request, uri);
		// no socket timeout: wait until the OAuth server answers
		configuredRequest.socketTimeout(0);
		return configuredRequest;
	}

	@Override
	protected String handleEntity(BufferedReader reader) throws IOException {
		Map<String, String> properties = HttpUtils.fromFormUrlEncoded(IOUtils.get().readStringFromStream(reader));
		final String email = properties.get("email");
		// A missing or empty email throws before anything is stored, so a failed reply leaves the
		// session email and logged-in flag unchanged.
		if (email == null || email.isEmpty())
			throw new IllegalStateException("No access to email address.");
		getApplication().storeSessionEmail(email);
		// The email is stored first, so the logged-in flag is only set once a session email
		// exists.
		getApplication().storeSessionLoggedIn(true);
		getApplication().log(Level.INFO, "Login using {0} succeeded.", getService());
		return email;
	}

	public String getService() {
		return service;
	}

	public WaitForOAuthLoginRequest setService(String service) {
		this.service = service;
		return this;
	}

	public String getState() {
		return state;
	}

	public WaitForOAuthLoginRequest setState(String state) {
		this.state = state;
		return this;
	}

	public String getLoginToken() {
		return loginToken;
	}

	public WaitForOAuthLoginRequest setLoginToken(String loginToken) {
		this.loginToken = loginToken;
		return this;
	}

}
