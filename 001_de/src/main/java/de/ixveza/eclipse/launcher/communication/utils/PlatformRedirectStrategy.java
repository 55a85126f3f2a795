package de.ixveza.eclipse.launcher.communication.utils;

import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

/**
 * Custom Extension of {@link LaxRedirectStrategy}, which handles 308 Permanent redirect.
 */
public class PlatformRedirectStrategy extends LaxRedirectStrategy {

	private static final int SC_PERMANENT_REDIRECT = 308;

	@Override
	public boolean isRedirected(HttpRequest request, HttpResponse response, HttpContext context)
			throws ProtocolException {
		int responseCode = response.getStatusLine().getStatusCode();
		// A 307 or 308 is handled here rather than by the parent. It is followed only when a
		// location header is present and the method is one the parent accepts for redirects, or a
		// PUT, which getRedirect copies. Without that header, the response is returned as it is.
		if (responseCode == SC_PERMANENT_REDIRECT || responseCode == HttpStatus.SC_TEMPORARY_REDIRECT) {
			final String method = request.getRequestLine().getMethod();
			final Header location = response.getFirstHeader("location");
			if (location != null) {
				return isRedirectable(method) || method.equalsIgnoreCase(HttpPut.METHOD_NAME);
			}
			return false;
		}

		return super.isRedirected(request, response, context);
	}

	@Override
	public HttpUriRequest getRedirect(HttpRequest request, HttpResponse response, HttpContext context)
			throws ProtocolException {
		int responseCode = response.getStatusLine().getStatusCode();
		// On 307 and 308, a POST or PUT keeps its method and body, so the request is copied to the
		// new location rather than rebuilt by the parent.
		if (responseCode == SC_PERMANENT_REDIRECT || responseCode == HttpStatus.SC_TEMPORARY_REDIRECT) {
			String method = request.getRequestLine().getMethod();
			if (method.equalsIgnoreCase(HttpPost.METHOD_NAME) || method.equalsIgnoreCase(HttpPut.METHOD_NAME)) {
				final URI uri = getLocationURI(request, response, context);
				HttpUriRequest copy = RequestBuilder.copy(request).setUri(uri).build();
				// The copy keeps the original length headers, but the client sets them again from
				// the entity and rejects a request that already has them.
				if (copy instanceof HttpEntityEnclosingRequest) {
					copy.removeHeaders(HTTP.TRANSFER_ENCODING);
					copy.removeHeaders(HTTP.CONTENT_LEN);
				}
				return copy;
			}
		}
		return super.getRedirect(request, response, context);
	}
}
