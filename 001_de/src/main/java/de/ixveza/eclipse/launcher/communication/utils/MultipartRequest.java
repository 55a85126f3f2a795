/*
 * Builds multipart/form-data requests for subclasses that supply the HTTP method and the parts.
 * createRequest takes the bare request from createInitialRequest, sets the Content-Type header
 * with UTF-8 and a fixed boundary, and builds a strict-mode entity with that same boundary. It
 * then lets addRequestParts fill the builder and attaches the finished entity as the body.
 */
package de.ixveza.eclipse.launcher.communication.utils;

import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public abstract class MultipartRequest<T> extends RequestTemplate<T> {

	/**
	 * Used in both the Content-Type header and the entity builder; the two must agree or the
	 * receiver cannot split the body into its parts.
	 */
	private static final String BOUNDARY = "__NEXT_MIME_PART__";

	public MultipartRequest(HttpRequestContext requestContext, String restUrlPattern) {
		super(requestContext, restUrlPattern);
	}

	@Override
	protected Request createRequest(URI uri) {
		Request request = createInitialRequest(uri);
		request.setHeader("Content-Type", ContentType.MULTIPART_FORM_DATA.withCharset(StandardCharsets.UTF_8).toString() + "; boundary=" + BOUNDARY);
		MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
		entityBuilder.setBoundary(BOUNDARY);
		entityBuilder.setMode(HttpMultipartMode.STRICT);
		// Runs after boundary and mode are set, so every part a subclass adds is encoded with
		// them.
		addRequestParts(entityBuilder);
		
		request.body(entityBuilder.build());
		return request;
	}

	protected abstract Request createInitialRequest(URI uri);

	protected abstract void addRequestParts(MultipartEntityBuilder entityBuilder);
}
