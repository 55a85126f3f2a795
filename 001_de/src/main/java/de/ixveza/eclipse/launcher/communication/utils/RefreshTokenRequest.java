/*
 * Exchanges a session token for a fresh one by POSTing it form-encoded to the auth/token endpoint
 * and copies the answer into the application's session. createRequest puts the token in the body
 * instead of the Authorization header. handleResponseStatus clears the login on 400 or 401.
 * handleEntity reads the token and email from the reply and passes them to setLogin, which stores
 * them and the logged-in flag.
 */
package de.ixveza.eclipse.launcher.communication.utils;

import de.ixveza.eclipse.launcher.utils.HttpUtils;
import de.ixveza.eclipse.launcher.utils.IOUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.logging.Level;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

public class RefreshTokenRequest extends RequestTemplate<String> {

	/**
	 * The Token.
	 */
	private String token;

	/**
	 * Instantiates a new refresh token request.
	 *
	 * @param requestContext the request context.
	 */
	public RefreshTokenRequest(HttpRequestContext requestContext) {
		super(requestContext, "auth/token");
	}

	@Override
	protected Request createRequest(URI uri) {
		Request request = Request.Post(uri);
		// Without a token the POST goes out with no body, but the form Content-Type header below
		// is still set.
		if (this.token != null) {
			StringEntity entity = new StringEntity("token=" + HttpUtils.urlEncode(this.token),
					StandardCharsets.UTF_8);
			entity.setContentType(ContentType.APPLICATION_FORM_URLENCODED.toString());
			request.body(entity);
		}
		request.setHeader("Content-Type", ContentType.APPLICATION_FORM_URLENCODED.toString());
		return request;
	}

	/**
	 * Left empty so the inherited session-token Authorization header is not added; the token
	 * travels only in the body.
	 */
	@Override
	protected void addTokenAuthHeader(Request request, String token) {
		// No token authentication.
	}

	@Override
	protected void handleResponseStatus(int statusCode, String reasonPhrase, HttpEntity entity) throws IOException {
		switch (statusCode) {
			// 400 and 401 throw here instead of reaching the base class, whose first 401 would
			// start another token refresh.
			case 400 :
				//$FALL-THROUGH$
			case 401 :
				// Login is required or has failed: Clear token.
				setLogin(null, null);
				throw new HttpResponseException(statusCode, getExtendedErrorReason(statusCode, reasonPhrase, entity));
			default :
				super.handleResponseStatus(statusCode, reasonPhrase, entity);
		}
	}

	@Override
	protected String handleEntity(BufferedReader reader) throws IOException {
		// A reply such as "token=abc&email=x" yields token "abc" and email "x"; a missing key
		// gives null.
		Map<String, String> result = HttpUtils.fromFormUrlEncoded(IOUtils.get().readStringFromStream(reader));
		String tokenString = result.get("token");
		String email = result.get("email");
		setLogin(email, tokenString);
		return tokenString;
	}

	/**
	 * Sets the email and token of the session.
	 *
	 * @param email the email.
	 * @param token the token.
	 * @return the boolean
	 */
	private boolean setLogin(String email, String token) {
		// Both values must be non-empty: token "abc" with email null stores the token but records
		// logged-in as false.
		boolean alreadyLoggedIn = (email != null && email.length() > 0) && (token != null && token.length() > 0);

		// Compares with the token this request sent, not the stored session token.
		String oldToken = getToken();
		if (token == null && oldToken != null) {
			getApplication().log(Level.FINER, "Token cleared.");
			getApplication().storeSessionToken(token);
		} else if (token != null && !token.equals(oldToken)) {
			getApplication().log(Level.FINER, "New token received.");
			getApplication().storeSessionToken(token);
		} else if (token != null) {
			getApplication().log(Level.FINER, "Existing Token refreshed.");
		}

		String oldEmail = getApplication().getSessionEmail();
		// A changed email also clears the stored password.
		if (email != null && email.length() > 0 && !email.equals(oldEmail)) {
			getApplication().storeSessionEmail(email);
			getApplication().storeSessionPassword(null);
		}

		getApplication().storeSessionLoggedIn(alreadyLoggedIn);
		return alreadyLoggedIn;
	}

	/**
	 * Gets the token.
	 *
	 * @return the token.
	 */
	public String getToken() {
		return this.token;
	}

	/**
	 * Sets the Token.
	 * 
	 * @param token the Token.
	 * @return this request - for call chaining.
	 */
	public RefreshTokenRequest setToken(String token) {
		this.token = token;
		return this;
	}
}
