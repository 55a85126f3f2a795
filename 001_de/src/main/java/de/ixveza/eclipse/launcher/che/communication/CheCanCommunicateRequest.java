package de.ixveza.eclipse.launcher.che.communication;

import de.ixveza.eclipse.launcher.communication.utils.HttpRequestContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URI;

import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;

/**
 * A request that checks is a Che environment can already be contacted (without
 * all doing the full authentication). The request checks for the stacks
 * available on the Che server.
 * 
 */
public class CheCanCommunicateRequest extends CheJsonRequestTemplate<Boolean> {

	/**
	 * Creates a new request for checking if all Che credentials are right.
	 * Internally it makes a request to
	 * <code>&lt;cheServerUrl&gt;/api/stack</code>
	 * 
	 * @param requestContext the base request context to use
	 * @param cheServerUrl   the base URL of the CHE server
	 */
	public CheCanCommunicateRequest(HttpRequestContext requestContext, String cheServerUrl) {
		// The fixed suffix "/api/stack" is appended to the given server URL. A server URL ending
		// in a slash would produce a double slash.
		super(requestContext, cheServerUrl + "/api/stack");
	}

	@Override
	protected Request createRequest(URI uri) {
		// Accept is set to JSON here on the request itself, in addition to the default headers
		// applied by the JSON template.
		return Request.Get(uri).setHeader("Accept", ContentType.APPLICATION_JSON.toString());
	}

	/**
	 * Returns <code>true</code> on an empty response
	 */
	@Override
	protected Boolean handleEmptyResponse() {
		// A response without a body still counts as a successful contact.
		return true;
	}

	@Override
	protected Boolean handleEntity(BufferedReader reader) throws IOException {
		// The content of the response is not needed, just discard it
		// and return true if everything is O.K.
		reader.close();
		// Any body at all yields true. Only failures raised outside this method mark the server as
		// unreachable.
		return true;
	}

	@Override
	protected Type getType() {
		// Null is acceptable here because handleEntity is overridden and never asks for a type.
		return null;
	}
}
