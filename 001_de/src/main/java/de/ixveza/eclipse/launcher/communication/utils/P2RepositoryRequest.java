/*
 * Fetches a p2 repository resource with a plain GET and hands the raw response stream to a
 * caller-supplied StreamHandler, returning whatever the handler loads. Only the byte-stream
 * variant of handleEntity produces a result; the reader variant refuses to run.
 */
package de.ixveza.eclipse.launcher.communication.utils;

import de.ixveza.eclipse.launcher.utils.p2.AbstractP2RepositoryManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.Charset;

import org.apache.http.client.fluent.Request;

public class P2RepositoryRequest<T> extends RequestTemplate<T> {

	private final AbstractP2RepositoryManager.StreamHandler<T> handler;

	public P2RepositoryRequest(HttpRequestContext requestContext, String repositoryURI, AbstractP2RepositoryManager.StreamHandler<T> handler) {
		super(requestContext, repositoryURI);
		this.handler = handler;
	}

	@Override
	protected Request createRequest(URI uri) {
		return Request.Get(uri);
	}

	@Override
	protected T handleEntity(InputStream content, Charset contentCharset) throws IOException {
		return this.handler.load(content);
	}

	@Override
	protected T handleEntity(BufferedReader reader) throws IOException {
		// Calling this text-based path throws UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	
}
