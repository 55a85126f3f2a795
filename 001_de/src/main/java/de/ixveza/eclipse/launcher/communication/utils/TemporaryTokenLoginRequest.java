/*
 * Logs in with a temporary token and records the outcome in the application session. execute
 * checks the token's format and logs its prefix before the template sends the request. A 200
 * status marks the session as logged in before the base status handling runs. handleEntity then
 * stores the returned email and the extended-functionality flag and returns that flag.
 */
package de.ixveza.eclipse.launcher.communication.utils;

import de.ixveza.eclipse.launcher.utils.HttpUtils;
import de.ixveza.eclipse.launcher.utils.IOUtils;
import de.ixveza.eclipse.launcher.utils.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.logging.Level;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

public class TemporaryTokenLoginRequest extends RequestTemplate<Boolean> {

	private String tempToken;

	public TemporaryTokenLoginRequest(HttpRequestContext requestContext) {
		super(requestContext, "auth/login/temp");
	}

	@Override
	protected Request createRequest(URI uri) {
		Request request = Request.Post(uri);
		request.setHeader("Content-Type", ContentType.APPLICATION_FORM_URLENCODED.toString());
		String tmpToken = getTempToken();
		String tokenString = "tmpToken=" + HttpUtils.urlEncode(tmpToken);
		StringEntity entity = new StringEntity(tokenString, StandardCharsets.UTF_8);
		entity.setContentType(ContentType.APPLICATION_FORM_URLENCODED.toString());
		request.body(entity);
		return request;
	}

	@Override
	public Boolean execute() throws IOException {
		String tmpToken = getTempToken();
		// Tokens that are null, empty or shorter than six characters are rejected before any
		// network call.
		if (StringUtils.isNullOrEmpty(tmpToken) || (tmpToken.length() < 6)) {
			throw new IOException("Temporary token has the wrong format");
		}
		// Only the first characters of the token are logged
		String logToken = tmpToken.substring(0, tmpToken.length() <= 6 ? tmpToken.length() : 6);
		getApplication().log(Level.INFO, "Attempting to log in with temporary token {0}.", logToken);

		return super.execute();
	}

	@Override
	protected void handleResponseStatus(int statusCode, String reasonPhrase, HttpEntity entity) throws IOException {
		// Only a 200 status marks the session as logged in, and it is stored before the base
		// handling runs; other codes are left to that handling.
		if (statusCode == HttpStatus.SC_OK) {
			getApplication().storeSessionLoggedIn(true);
		}
		super.handleResponseStatus(statusCode, reasonPhrase, entity);
	}

	@Override
	protected Boolean handleEntity(BufferedReader reader) throws IOException {
		Map<String, String> properties = HttpUtils.fromFormUrlEncoded(IOUtils.get().readStringFromStream(reader));
		getApplication().storeSessionEmail(properties.get("email"));
		// The key is read exactly as spelled here; if it is absent, the flag is false, because
		// Boolean.parseBoolean returns false for null.
		boolean extended = Boolean.parseBoolean(properties.get("extendedFunctinality"));
		getApplication().setExtendedFunctionalityForUser(extended);
		getApplication().log(Level.INFO, "Login succeeded.");
		return extended;
	}

	public String getTempToken() {
		return tempToken;
	}

	public TemporaryTokenLoginRequest setTempToken(String tempToken) {
		this.tempToken = tempToken;
		return this;
	}

}
