package de.ixveza.eclipse.launcher.che.communication;

import de.ixveza.eclipse.launcher.communication.utils.HttpRequestContext;

import java.net.URI;

import org.apache.http.client.fluent.Request;

/**
 * Request to stop a CHE workspace.
 * 
 */
public class CheStopWorkspaceRequest extends AbstractCheWorkspaceRequestById<CheStopWorkspaceRequest> {

	/**
	 * Creates a new request for stopping an CHE workspace
	 * 
	 * @param requestContext the base request context to use
	 * @param cheUrl         the base URL of the CHE server
	 */
	public CheStopWorkspaceRequest(HttpRequestContext requestContext, String cheUrl) {
		// The "/runtime" sub-path is used here. DELETE on it stops the workspace, while
		// CheDeleteWorkspaceRequest removes the workspace itself.
		super(requestContext, cheUrl, "/workspace/{0}/runtime");
	}

	/**
	 * Returns a DELETE request
	 */
	@Override
	protected Request createRequest(URI uri) {
		// DELETE on the runtime stops the workspace but keeps its configuration.
		return Request.Delete(uri);
	}

}
