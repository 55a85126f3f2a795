package de.ixveza.eclipse.launcher.che.communication;

import de.ixveza.eclipse.launcher.che.server.CheWorkspace;
import de.ixveza.eclipse.launcher.communication.utils.HttpRequestContext;

import java.lang.reflect.Type;
import java.net.URI;

import org.apache.http.client.fluent.Request;

/**
 * A request to start/run a workspace
 * 
 */
public class CheStartWorkspaceRequest extends CheJsonRequestTemplate<CheWorkspace> {

	/**
	 * The name of the workspace of this request
	 */
	private String workspaceName;

	/**
	 * Creates a new request for starting a workspace.
	 * Internally it makes a request to
	 * <code>&lt;cheServerUrl&gt;/workspace/name/{workspaceName}/runtime</code>
	 * 
	 * @param requestContext the base request context to use
	 * @param cheServerUrl   the base URL of the CHE server
	 */
	public CheStartWorkspaceRequest(HttpRequestContext requestContext, String cheServerUrl) {
		// The workspace is addressed by name rather than id. That is why this request does not
		// extend AbstractCheWorkspaceRequestById.
		super(requestContext, cheServerUrl + "/workspace/name/{0}/runtime");
	}

	/**
	 * {@inheritDoc}<br/>
	 * For a workspace request the {@link #getWorkspaceName() workspace name}
	 * blueprint will be resolved to the URI
	 */
	@Override
	protected String createRequestUri() {
		// The workspace name, not an id, fills the {0} placeholder. It must be set before the
		// request runs.
		return resolveUri(getWorkspaceName());
	}

	/**
	 * Creates a post request
	 */
	@Override
	protected Request createRequest(URI uri) {
		// POST to "/runtime" starts the workspace. The response is mapped to a CheWorkspace.
		return Request.Post(uri);
	}

	@Override
	protected Type getType() {
		// The response is mapped to a single CheWorkspace.
		return CheWorkspace.class;
	}

	/*
	 * PROPERTY ACCESSORS
	 */

	/**
	 * Returns the currently configured name of the CHE workspace to run
	 * 
	 * @return the name of the workspace to run
	 */
	public String getWorkspaceName() {
		return workspaceName;
	}

	/**
	 * Configures the name of the CHE workspace to run
	 * 
	 * @param workspaceId the name to set
	 * @return this, for chaining
	 */
	public CheStartWorkspaceRequest setWorkspaceName(String workspaceId) {
		// The argument is stored as the workspace name, even though the parameter is called
		// workspaceId.
		this.workspaceName = workspaceId;
		return this;
	}

}
