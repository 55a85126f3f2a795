/*
 * Posts a form-encoded email address to the password-restore endpoint and reports whether the
 * server's reply mentions that address. The body is a single UTF-8 email field, and the result
 * depends only on the first response line.
 */
package de.ixveza.eclipse.launcher.communication.utils;

import de.ixveza.eclipse.launcher.utils.HttpUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

public class RestorePasswordRequest extends RequestTemplate<Boolean> {

	private String email;

	public RestorePasswordRequest(HttpRequestContext requestContext) {
		super(requestContext, "auth/register/restore");
	}

	@Override
	protected Request createRequest(URI uri) {
		Request request = Request.Post(uri);
		request.setHeader("Content-Type", ContentType.APPLICATION_FORM_URLENCODED.toString());
		request.setHeader("Redirect-Anchor", "iam");
		String loginString = "email=" + HttpUtils.urlEncode(getEmail());
		StringEntity entity = new StringEntity(loginString, StandardCharsets.UTF_8);
		entity.setContentType(ContentType.APPLICATION_FORM_URLENCODED.toString());
		request.body(entity);
		return request;
	}

	@Override
	protected Boolean handleEntity(BufferedReader reader) throws IOException {
		String line = reader.readLine();
		reader.close();
		if ((line == null) || line.isEmpty()) {
			return false;
		}
		return line.contains(getEmail());
	}

	public String getEmail() {
		return email;
	}

	public RestorePasswordRequest setEmail(String email) {
		this.email = email;
		return this;
	}

}
