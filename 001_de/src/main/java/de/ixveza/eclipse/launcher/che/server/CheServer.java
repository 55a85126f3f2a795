/*
 * Keeps a map of Che workspaces by id for one server and refreshes it from the server's workspace
 * list. addWorkspace, removeWorkspace and CheWorkspace.setServer call each other to keep the map
 * and each workspace's server link in step, with guards that end the recursion. The request
 * factory is built on first use, and that first use fills in the default URL if setServerURL has
 * not run.
 */
package de.ixveza.eclipse.launcher.che.server;

import de.ixveza.eclipse.launcher.ApplicationInterface;
import de.ixveza.eclipse.launcher.che.exception.CheRuntimeException;
import de.ixveza.eclipse.launcher.demo.DemoHandler;

import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.file.AccessDeniedException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class CheServer {
    /**
     * Read once, when the class is loaded.
     */
    public static final String DEFAULT_CHE_SERVER_URL = DemoHandler.get().getCheUrl();
    private Map<String, CheWorkspace> workspaces;
    private CheRequestFactory httpRequestGenerator;
    private String cheServerUrl;
    private ApplicationInterface applicationInterface;

    public CheServer(ApplicationInterface applicationInterface) {
        this.applicationInterface = applicationInterface;
        this.workspaces = new HashMap<String, CheWorkspace>();
    }

    public void addWorkspace(CheWorkspace workspace) {
        // put returns null only for a new id. setServer then calls back here, and this time put
        // returns the workspace, which stops the loop. If the id was already present, the new
        // object replaces the old one, but its server field is left unset.
        if (workspaces.put(workspace.getId(), workspace) == null) {
            workspace.setServer(this);
        }
    }

    public void removeWorkspace(CheWorkspace workspace) {
        // Mirrors addWorkspace: setServer(null) calls back here, remove then returns null, and the
        // recursion ends.
        if (workspaces.remove(workspace.getId()) != null) {
            workspace.setServer(null);
        }
    }

    public List<CheWorkspace> fetchRemoteWorkspaces() {
        try {
            List<CheWorkspace> fetchedWorkspaces = internalFetchWorkspaces();
            setWorkspaces(fetchedWorkspaces);
            return fetchedWorkspaces;
        } catch (Exception e) {
            // On failure the old entries stay in the map, but all are marked STOPPED before the
            // wrapped exception is thrown.
            for (CheWorkspace cheWorkspace : workspaces.values()) {
                cheWorkspace.setState(CheWorkspace.Status.STOPPED);
            }
            throw new CheRuntimeException("Failed to fetch Eclipse Che workspaces", e);
        }
    }

    private void setWorkspaces(List<CheWorkspace> workspaces) {
        // Clearing the map directly skips removeWorkspace, so the dropped workspaces keep their
        // server reference.
        this.workspaces.clear();
        for (CheWorkspace cheWorkspace : workspaces) {
            addWorkspace(cheWorkspace);
        }
    }

    public CheWorkspace getWorkspaceById(String id) {
        return workspaces.get(id);
    }

    public Collection<CheWorkspace> getWorkspaces() {
        // A read-only view backed by the live map, so it reflects later fetches.
        return Collections.unmodifiableCollection(workspaces.values());
    }

    public CheRequestFactory getHttpRequestGenerator() {
        if (cheServerUrl == null) {
            cheServerUrl = DEFAULT_CHE_SERVER_URL;
        }
        if (httpRequestGenerator == null) {
            try {
                httpRequestGenerator = new CheRequestFactory(applicationInterface, this);
            } catch (Exception e) {
                throw new CheRuntimeException("Failed to create RequestGenerator", e);
            }
        }
        return httpRequestGenerator;
    }

    public boolean isRunning() {
        try {
            // Only IOException yields false; other exceptions propagate to the caller.
            return getHttpRequestGenerator().createCheCanCommunicateRequest().execute();
        } catch (IOException e) {
            applicationInterface.log(Level.WARNING, "CheServer is no longer running", e);
            return false;
        }
    }

    private List<CheWorkspace> internalFetchWorkspaces() throws AccessDeniedException, MalformedURLException, IOException {
        return getHttpRequestGenerator().createCheListWorkspacesRequest().execute();
    }

    public void setServerURL(String url) {
        this.cheServerUrl = url;
    }

    public String getCheServerUrl() {
        return this.cheServerUrl;
    }

    public String getCheServerAPIUrl() {
        // If no URL has been set or filled in yet, cheServerUrl is null and the result is the text
        // null/api.
        return this.cheServerUrl + "/api";
    }
}
