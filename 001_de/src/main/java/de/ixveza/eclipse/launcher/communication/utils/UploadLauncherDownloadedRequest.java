/*
 * Posts a caller-supplied string as a form-encoded body to a launcher-download statistics
 * endpoint. An empty reply counts as success.
 */
package de.ixveza.eclipse.launcher.communication.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

public class UploadLauncherDownloadedRequest extends RequestTemplate<Boolean> {
	private String value;

	public UploadLauncherDownloadedRequest(HttpRequestContext requestContext) {
		super(requestContext, "statistics/launcher/downloaded");
	}

	@Override
	protected Request createRequest(URI uri) {
		Request request = Request.Post(uri);

		// The value is sent verbatim, so the caller must supply it already form-encoded and set it
		// before the request is built.
		StringEntity entity = new StringEntity(getValue(), StandardCharsets.UTF_8);
		request.setHeader("Content-Type", ContentType.APPLICATION_FORM_URLENCODED.toString());
		entity.setContentType(ContentType.APPLICATION_FORM_URLENCODED.toString());

		request.body(entity);
		// Asks for JSON, though the reply is only checked for having any content.
		request.setHeader("Accept", ContentType.APPLICATION_JSON.toString());
		return request;
	}

	@Override
	protected Boolean handleEntity(BufferedReader reader) throws IOException {
		// TRUE only when the reply has no line at all; any line, even an empty one ("" rather than
		// null), yields FALSE.
		String line = reader.readLine();
		reader.close();
		if (line == null) {
			return Boolean.TRUE;
		} else {
			return Boolean.FALSE;
		}
	}

	public String getValue() {
		return value;
	}

	public UploadLauncherDownloadedRequest setValue(String value) {
		this.value = value;
		return this;
	}
}
