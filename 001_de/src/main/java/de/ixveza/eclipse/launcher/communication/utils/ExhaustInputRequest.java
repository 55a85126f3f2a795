/*
 * Sends a HEAD request and drains any response body. It returns null for both an empty and a
 * non-empty response.
 */
package de.ixveza.eclipse.launcher.communication.utils;

import de.ixveza.eclipse.launcher.utils.IOUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URI;

import org.apache.http.client.fluent.Request;

/**
 * This request dumps the response of the request.
 */
public class ExhaustInputRequest extends RequestTemplate<Void> {

	public ExhaustInputRequest(HttpRequestContext requestContext, String url) {
		super(requestContext, url);
	}

	@Override
	protected Request createRequest(URI uri) {
		// The socket timeout is 5000 milliseconds, so a stalled server fails the request after
		// five seconds of inactivity.
		return Request.Head(uri).socketTimeout(5000);
	}

	@Override
	protected Void handleEmptyResponse() {
		return null;
	}

	@Override
	protected Void handleEntity(BufferedReader reader) throws IOException {
		// Reads the reader to its end so the response is fully consumed.
		IOUtils.get().exhaust(reader);
		return null;
	}
}
