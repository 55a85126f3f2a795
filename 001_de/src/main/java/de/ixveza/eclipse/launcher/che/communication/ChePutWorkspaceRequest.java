package de.ixveza.eclipse.launcher.che.communication;

import com.google.gson.JsonObject;

import de.ixveza.eclipse.launcher.communication.utils.HttpRequestContext;

import java.net.URI;

import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;

/**
 * Request to update a CHE workspace.
 * 
 */
public class ChePutWorkspaceRequest extends AbstractCheWorkspaceRequestById<ChePutWorkspaceRequest> {

	/**
	 * The JSON object to put to the workspace Request
	 */
	private JsonObject workspaceObject;

	/**
	 * Creates a new request for updating an CHE workspace
	 * 
	 * @param requestContext the base request context to use
	 * @param cheUrl         the base URL of the CHE server
	 */
	public ChePutWorkspaceRequest(HttpRequestContext requestContext, String cheUrl) {
		// This uses the same "/workspace/{0}" path as CheGetWorkspaceRequest. The id comes from
		// setWorkspaceId in the base class.
		super(requestContext, cheUrl, "/workspace/{0}");
	}

	/**
	 * Creates a PUT request with the workspace JSON as body
	 */
	@Override
	protected Request createRequest(URI uri) {
		Request request = Request.Put(uri);
		if (workspaceObject != null) {
			request.bodyString(workspaceObject.toString(), ContentType.APPLICATION_JSON);
		}
		return request;
	}

	/*
	 * PROPERTY ACCESSORS
	 */

	/**
	 * Returns the JSON object that shall be put for this request.
	 * 
	 * @return the JSON object that shall be put for this request
	 */
	public JsonObject getWorkspaceObject() {
		// This returns the stored object itself, not a copy.
		return workspaceObject;
	}

	/**
	 * Sets the JSON object that shall be put for this request.
	 * @param workspaceObject the JSON object that shall be set
	 * @return this, for chaining
	 */
	public ChePutWorkspaceRequest setWorkspaceObject(JsonObject workspaceObject) {
		// The given object is stored without copying, so later changes made by the caller show
		// through in this request.
		this.workspaceObject = workspaceObject;
		return this;
	}

}
