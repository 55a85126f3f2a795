package de.ixveza.eclipse.launcher.che.communication;

import de.ixveza.eclipse.launcher.communication.utils.HttpRequestContext;
import de.ixveza.eclipse.launcher.communication.utils.RequestTemplate;
import de.ixveza.eclipse.launcher.core.utils.JsonUtil;
import de.ixveza.eclipse.launcher.utils.IOUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URI;

import org.apache.http.HttpRequest;
import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;

/**
 * Abstract Template for creating a new JSON request to the Che server. All
 * requests will ask for JSON responses and configure a timeout of one second
 * 
 * @param <T> the type to create from the JSON response
 */
public abstract class CheJsonRequestTemplate<T> extends RequestTemplate<T> {

	/**
	 * Creates a new JSON request template that uses the provided
	 * {@link HttpRequestContext request generator} to execute requests to the
	 * provided CHE request blueprint
	 * 
	 * @param requestGenerator the request context to use
	 * @param cheServerUrl     the CHE server base URL
	 */
	public CheJsonRequestTemplate(HttpRequestContext requestGenerator, String cheServerUrl) {
		super(requestGenerator, cheServerUrl);
	}

	/**
	 * Configures the specified requests with a {@link Request#socketTimeout(int)
	 * socket timeout} of 1 second.
	 */
	@Override
	protected Request configureRequest(Request request, URI uri) throws IOException {
		// The base configuration runs first. Setting the timeout afterwards makes 1000 ms the
		// value in effect, whatever the base set before.
		request = super.configureRequest(request, uri);
		// The value is in milliseconds. A server that stays silent longer than one second makes
		// the request fail.
		request.socketTimeout(1000);
		return request;
	}

	/**
	 * Sets the "Accept" header to the JSON content type to get a JSON response
	 */
	@Override
	protected void applyDefaultHeaders(HttpRequest httpRequest) {
		// The JSON Accept header is applied before the base defaults. A subclass may still set its
		// own Accept header on the request, as CheCanCommunicateRequest does.
		applyDefaultHeader(httpRequest, "Accept", ContentType.APPLICATION_JSON.toString());
		super.applyDefaultHeaders(httpRequest);
	}

	@Override
	protected T handleEntity(BufferedReader reader) throws IOException {
		// The whole body is read into memory before parsing.
		String jsonString = IOUtils.get().readStringFromStream(reader);
		// getType() must not return null here. Only subclasses that override handleEntity may
		// return null from it.
		return JsonUtil.get().fromJson(jsonString, getType());
	}

	/**
	 * Return the type to create from the JSON object
	 * 
	 * @return the type
	 */
	protected abstract Type getType();
}
