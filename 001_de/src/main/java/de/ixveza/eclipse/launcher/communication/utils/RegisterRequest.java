package de.ixveza.eclipse.launcher.communication.utils;

import de.ixveza.eclipse.launcher.utils.HttpUtils;
import de.ixveza.eclipse.launcher.utils.IOUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;

import org.apache.http.HttpEntity;
import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * Posts a registration form. The Boolean result comes from the status code, never from the body.
 */
public class RegisterRequest extends RequestTemplate<Boolean> {

	/**
	 * The email.
	 */
	private String email;

	/**
	 * The password.
	 */
	private String password;

	/**
	 * The username.
	 */
	private String username;

	/**
	 * The flag for whether registration was successful.
	 */
	private boolean registered;

	/**
	 * Instantiates a new register request.
	 *
	 * @param requestContext the request context.
	 */
	public RegisterRequest(HttpRequestContext requestContext) {
		super(requestContext, "auth/register/account");
		setRegistered(false);
	}

	@Override
	protected Request createRequest(URI uri) {
		Request request = Request.Post(uri);
		request.setHeader("Content-Type", ContentType.APPLICATION_FORM_URLENCODED.toString());
		request.setHeader("Redirect-Anchor", "iam");
		// The username key is always sent, with an empty value when no username is set. Example:
		// "password=...&email=...&username=".
		String registerString = "password=" + HttpUtils.urlEncode(getPassword()) + "&email="
				+ HttpUtils.urlEncode(this.email) + "&username=";
		if (getUsername() != null) {
			registerString += HttpUtils.urlEncode(getUsername());
		}
		StringEntity entity = new StringEntity(registerString, StandardCharsets.UTF_8);
		entity.setContentType(ContentType.APPLICATION_FORM_URLENCODED.toString());
		request.body(entity);
		return request;
	}

	@Override
	protected void handleResponseStatus(int statusCode, String reasonPhrase, HttpEntity entity) throws IOException {
		// 307 also counts as success. Any other status below 300, such as 201 or 204, leaves
		// registered false, so the request returns false without throwing. Statuses of 300 and
		// above go to the base handling.
		if (statusCode == 200 || statusCode == 307) {
			setRegistered(true);
			getApplication().log(Level.INFO, "Registration succeeded.");
		} else {
			super.handleResponseStatus(statusCode, reasonPhrase, entity);
		}
	}

	@Override
	protected Boolean handleEmptyResponse() {
		// Reached for responses that have no entity.
		return isRegistered();
	}

	@Override
	protected Boolean handleEntity(BufferedReader reader) throws IOException {
		// The body is read to its end and discarded, so the connection can be reused.
		IOUtils.get().exhaust(reader);
		return isRegistered();
	}

	/**
	 * Gets the email.
	 *
	 * @return the email.
	 */
	public String getEmail() {
		return this.email;
	}

	/**
	 * Sets the email.
	 *
	 * @param email the email.
	 * @return this request - for call chaining.
	 */
	public RegisterRequest setEmail(String email) {
		this.email = email;
		return this;
	}

	/**
	 * Gets the password.
	 *
	 * @return the password.
	 */
	private String getPassword() {
		return this.password;
	}

	/**
	 * Sets the password.
	 *
	 * @param password the password.
	 * @return this request - for call chaining.
	 */
	public RegisterRequest setPassword(String password) {
		this.password = password;
		return this;
	}

	/**
	 * Gets the username.
	 *
	 * @return the username.
	 */
	public String getUsername() {
		return this.username;
	}

	/**
	 * Sets the username.
	 *
	 * @param username the username.
	 * @return this request - for call chaining.
	 */
	public RegisterRequest setUsername(String username) {
		this.username = username;
		return this;
	}

	/**
	 * Checks if is registered.
	 *
	 * @return true if registration was successful.
	 */
	public boolean isRegistered() {
		return this.registered;
	}

	/**
	 * Sets the registered flag.
	 *
	 * @param registered the flag.
	 */
	protected void setRegistered(boolean registered) {
		this.registered = registered;
	}
}
