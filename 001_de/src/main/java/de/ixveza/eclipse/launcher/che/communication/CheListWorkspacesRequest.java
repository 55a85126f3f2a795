package de.ixveza.eclipse.launcher.che.communication;

import com.google.gson.reflect.TypeToken;

import de.ixveza.eclipse.launcher.che.server.CheWorkspace;
import de.ixveza.eclipse.launcher.communication.utils.HttpRequestContext;

import java.lang.reflect.Type;
import java.net.URI;
import java.util.List;

import org.apache.http.client.fluent.Request;

/**
 * A request that lists all the available workspaces
 * 
 */
public class CheListWorkspacesRequest extends CheJsonRequestTemplate<List<CheWorkspace>> {

	/**
	 * Creates a new request for listing the available workspaces. Internally
	 * it makes a request to <code>&lt;cheServerUrl&gt;/workspace</code>
	 * 
	 * @param requestContext
	 *            the base request context to use
	 * @param cheServerUrl
	 *            the base URL of the CHE server
	 */
	public CheListWorkspacesRequest(HttpRequestContext requestContext, String cheServerUrl) {
		// The path "/workspace" is appended directly, so cheServerUrl must not end with a slash.
		super(requestContext, cheServerUrl + "/workspace");
	}

	/**
	 * Creates a GET request
	 */
	@Override
	protected Request createRequest(URI uri) {
		return Request.Get(uri);
	}

	/**
	 * Passing a raw List.class would lose the element type, so the list items would not be mapped
	 * to CheWorkspace.
	 */
	@Override
	protected Type getType() {
		// Create a subclass of the generic type in order to keep
		// the information about the full generic type (list of workspaces)
		return new TypeToken<List<CheWorkspace>>() {
		}.getType();
	}
}
