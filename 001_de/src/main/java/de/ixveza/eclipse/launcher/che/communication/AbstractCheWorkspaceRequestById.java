package de.ixveza.eclipse.launcher.che.communication;

import de.ixveza.eclipse.launcher.che.server.CheWorkspace;
import de.ixveza.eclipse.launcher.communication.utils.HttpRequestContext;

import java.lang.reflect.Type;

/**
 * Abstract template for a Request related to a specific workspace referenced by
 * id.
 * 
 * 
 * @param <R> the type of the implementing request, for the setter to chain with
 *            the specific type
 */
public abstract class AbstractCheWorkspaceRequestById<R extends AbstractCheWorkspaceRequestById<R>>
		extends CheJsonRequestTemplate<CheWorkspace> {

	/**
	 * The id of the workspace for the request
	 */
	private String workspaceId;

	/**
	 * Creates a new request for the specific endpoint (PATH)
	 * 
	 * @param requestGenerator the base request generator to use
	 * @param cheUrl           the base URL of the CHE server
	 * @param requestPattern   the request URL PATH appended to the base URL (e.g.
	 *                         <code>/workspace/{0}</code>)
	 */
	public AbstractCheWorkspaceRequestById(HttpRequestContext requestGenerator, String cheUrl, String requestPattern) {
		// The pattern is appended as is, so cheUrl should not end with a slash. For example,
		// "/workspace/{0}" goes after the server URL with its placeholder still unresolved.
		super(requestGenerator, cheUrl + requestPattern);
	}

	/**
	 * {@inheritDoc}<br/>
	 * For a workspace request the {@link #getWorkspaceId() workspace id} blueprint
	 * will be resolved to the URI
	 */
	@Override
	protected String createRequestUri() {
		// The workspace id is substituted into the placeholder of the pattern. It must be set
		// through setWorkspaceId before the request runs, because the field starts out null.
		return resolveUri(getWorkspaceId());
	}

	@Override
	protected Type getType() {
		// Every request built on this class maps its JSON response to a single CheWorkspace.
		return CheWorkspace.class;
	}

	/*
	 * PROPERTY ACCESSORS
	 */

	/**
	 * Return the id of the workspace for this request
	 * 
	 * @return the workspace id
	 */
	public String getWorkspaceId() {
		return workspaceId;
	}

	/**
	 * Sets the workspace id to be used for creating this request
	 * 
	 * @param workspaceId the workspace id to set
	 * @return this, for chaining
	 */
	public R setWorkspaceId(String workspaceId) {
		this.workspaceId = workspaceId;
		// Returning self() lets a chained call keep the concrete request type instead of falling
		// back to this abstract type.
		return self();
	}

	/**
	 * Returns this with the correct type
	 * 
	 * @return this casted to {@code R}
	 */
	@SuppressWarnings("unchecked")
	private R self() {
		// This unchecked cast holds only while each subclass names itself as R, as in
		// CheStopWorkspaceRequest extending
		// AbstractCheWorkspaceRequestById<CheStopWorkspaceRequest>.
		return (R) this;
	}
}
