package de.ixveza.eclipse.launcher.che.communication;

import de.ixveza.eclipse.launcher.communication.utils.HttpRequestContext;

import java.net.URI;

import org.apache.http.client.fluent.Request;

/**
 * Request to delete a CHE workspace.
 * 
 */
public class CheDeleteWorkspaceRequest extends AbstractCheWorkspaceRequestById<CheDeleteWorkspaceRequest> {

	/**
	 * Creates a new request for deleting a CHE workspace
	 * 
	 * @param requestContext the base request context to use
	 * @param cheUrl         the base URL of the CHE server
	 */
	public CheDeleteWorkspaceRequest(HttpRequestContext requestContext, String cheUrl) {
		// Deletion targets the workspace resource "/workspace/{0}" itself.
		super(requestContext, cheUrl, "/workspace/{0}");
	}

	/**
	 * Creates a DELETE request
	 */
	@Override
	protected Request createRequest(URI uri) {
		// The HTTP method alone tells this request apart from the stop request, which also sends
		// DELETE but to "/runtime".
		return Request.Delete(uri);
	}
}
