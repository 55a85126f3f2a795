package de.ixveza.eclipse.launcher.che.communication;

import com.google.gson.JsonObject;

import de.ixveza.eclipse.launcher.communication.utils.HttpRequestContext;

import java.lang.reflect.Type;
import java.net.URI;

import org.apache.http.client.fluent.Request;

/**
 * Request to retrieve the configuration/description of a CHE workspace
 * 
 */
public class CheGetWorkspaceRequest extends CheJsonRequestTemplate<JsonObject> {

	/**
	 * The id of the workspace for the request
	 */
	private String workspaceId;

	/**
	 * Creates a new request for getting details about an CHE workspace
	 * 
	 * @param requestContext the base request context to use
	 * @param cheUrl         the base URL of the CHE server
	 */
	public CheGetWorkspaceRequest(HttpRequestContext requestContext, String cheUrl) {
		// This class duplicates the id handling instead of extending
		// AbstractCheWorkspaceRequestById. That base fixes the result to CheWorkspace, while this
		// request returns a JsonObject.
		super(requestContext, cheUrl + "/workspace/{0}");
	}

	/**
	 * {@inheritDoc}<br/>
	 * For a workspace request the {@link #getWorkspaceId() workspace id} blueprint
	 * will be resolved to the URI
	 */
	@Override
	protected String createRequestUri() {
		// The workspace id fills the {0} placeholder. It must be set before the request runs,
		// because the field starts out null.
		return resolveUri(getWorkspaceId());
	}

	/**
	 * Creates a GET request
	 */
	@Override
	protected Request createRequest(URI uri) {
		return Request.Get(uri);
	}

	@Override
	protected Type getType() {
		// The response is returned as a raw JSON tree rather than being mapped to CheWorkspace, so
		// fields unknown to that class are kept.
		return JsonObject.class;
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
	public CheGetWorkspaceRequest setWorkspaceId(String workspaceId) {
		this.workspaceId = workspaceId;
		// This returns the concrete type, so calls can be chained without a cast.
		return this;
	}
}
