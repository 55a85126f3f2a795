/*
 * Builds request objects for a Che server's REST API, each bound to the application's request
 * context and the server's API URL. The URL is read from the CheServer on every create call, so a
 * setServerURL change affects requests built afterward. The workspace factories set the id, name
 * or JSON body on the new request before returning it.
 */
package de.ixveza.eclipse.launcher.che.server;

import com.google.gson.JsonObject;

import de.ixveza.eclipse.launcher.ApplicationInterface;
import de.ixveza.eclipse.launcher.che.communication.CheCanCommunicateRequest;
import de.ixveza.eclipse.launcher.che.communication.CheDeleteWorkspaceRequest;
import de.ixveza.eclipse.launcher.che.communication.CheGetWorkspaceRequest;
import de.ixveza.eclipse.launcher.che.communication.CheListWorkspacesRequest;
import de.ixveza.eclipse.launcher.che.communication.ChePutWorkspaceRequest;
import de.ixveza.eclipse.launcher.che.communication.CheStartWorkspaceRequest;
import de.ixveza.eclipse.launcher.che.communication.CheStopWorkspaceRequest;
import de.ixveza.eclipse.launcher.communication.utils.BasicRequestFactory;

public class CheRequestFactory extends BasicRequestFactory {
    /**
     * Kept as a reference instead of caching the URL, so the current server address is used.
     */
    private final CheServer cheServer;

    public CheRequestFactory(ApplicationInterface application, CheServer cheServer) {
        // The request context is taken from the application once, at construction.
        super(application.getRequestContext());
        this.cheServer = cheServer;
    }

    public CheCanCommunicateRequest createCheCanCommunicateRequest() {
        return new CheCanCommunicateRequest(getRequestContext(), getCheServerAPIUrl());
    }

    public CheListWorkspacesRequest createCheListWorkspacesRequest() {
        return new CheListWorkspacesRequest(getRequestContext(), getCheServerAPIUrl());
    }

    /**
     * Addressed by workspace id.
     */
    public CheDeleteWorkspaceRequest createCheDeleteWorkspaceConfigRequest(String id) {
        return new CheDeleteWorkspaceRequest(getRequestContext(), getCheServerAPIUrl()).setWorkspaceId(id);
    }

    /**
     * Addressed by workspace name, unlike stop, get and delete, which use the id.
     */
    public CheStartWorkspaceRequest createCheStartWorkspaceRuntimeRequest(String name) {
        return new CheStartWorkspaceRequest(getRequestContext(), getCheServerAPIUrl()).setWorkspaceName(name);
    }

    public CheStopWorkspaceRequest createCheStopWorkspaceRuntimeRequest(String id) {
        return new CheStopWorkspaceRequest(getRequestContext(), getCheServerAPIUrl()).setWorkspaceId(id);
    }

    public CheGetWorkspaceRequest createCheGetWorkspaceRequest(String id) {
        return new CheGetWorkspaceRequest(getRequestContext(), getCheServerAPIUrl()).setWorkspaceId(id);
    }

    public ChePutWorkspaceRequest createChePutWorkspaceRequest(JsonObject cheJsonWorkspace) {
        // The whole workspace JSON is sent as the body, so it must already hold every field to
        // keep.
        return new ChePutWorkspaceRequest(getRequestContext(), getCheServerAPIUrl()).setWorkspaceObject(cheJsonWorkspace);
    }

    /**
     * The CheServer appends /api to its base URL.
     */
    protected String getCheServerAPIUrl() {
        return cheServer.getCheServerAPIUrl();
    }
}
