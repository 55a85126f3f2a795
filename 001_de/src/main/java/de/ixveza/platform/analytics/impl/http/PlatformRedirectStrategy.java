/*
 * Follows HTTP redirects as the lax parent strategy does, but handles 307 and 308 itself so that
 * POST and PUT keep their method and body at the new location. isRedirected decides whether a
 * response is followed, and getRedirect then builds the follow-up request. Any other status code
 * is passed to the parent unchanged.
 */
package de.ixveza.platform.analytics.impl.http;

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
 * Supports HTTP redirects, including 307 and 308 redirects of POST and PUT requests.
 */
public class PlatformRedirectStrategy extends LaxRedirectStrategy {

    /**
     * Status code that defines a permanent redirection.
     */
    private static final int SC_PERMANENT_REDIRECT = 308;

    @Override
    public boolean isRedirected(final HttpRequest request, final HttpResponse response,
                                final HttpContext context) throws ProtocolException {
        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode == SC_PERMANENT_REDIRECT || statusCode == HttpStatus.SC_TEMPORARY_REDIRECT) {
            String method = request.getRequestLine().getMethod();
            Header locationHeader = response.getFirstHeader("location");
            // A 307 or 308 without a Location header is not followed, so getRedirect is never
            // asked to resolve a missing target.
            return locationHeader != null
                    && (isRedirectable(method) || method.equalsIgnoreCase(HttpPut.METHOD_NAME));
        } else {
            return super.isRedirected(request, response, context);
        }
    }

    @Override
    public HttpUriRequest getRedirect(final HttpRequest request,
                                final HttpResponse response, final HttpContext context)
            throws ProtocolException {
        final int status = response.getStatusLine().getStatusCode();
        if (status == SC_PERMANENT_REDIRECT || status == HttpStatus.SC_TEMPORARY_REDIRECT) { // these methods specifically keep the method consistent after redirections
            final String method = request.getRequestLine().getMethod();
            if (method.equalsIgnoreCase(HttpPost.METHOD_NAME)
                    || method.equalsIgnoreCase(HttpPut.METHOD_NAME)) {
                final URI uri = getLocationURI(request, response, context);
                // Copying the request keeps its method, headers and entity; only the URI changes.
                final HttpUriRequest redirect = RequestBuilder.copy(request).setUri(uri).build();
                if (redirect instanceof HttpEntityEnclosingRequest) {
                    // The copied length headers are dropped because HttpClient adds them from the
                    // entity and rejects a request that already carries them.
                    redirect.removeHeaders(HTTP.TRANSFER_ENCODING);
                    redirect.removeHeaders(HTTP.CONTENT_LEN);
                }
                return redirect;
            }
        }
       // Other methods on 307 or 308, such as GET, fall back to the parent's redirect handling.
       return super.getRedirect(request, response, context);
    }
}
