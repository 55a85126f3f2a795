/*
 * Local model of one Che workspace, held in the map of the CheServer it is attached to. start,
 * stop, remove and setName send requests through that server's request factory, so the workspace
 * must be attached first. start and setName copy the workspace the server returns into this object
 * with copyTo. stop only sets STOPPING locally, and remove leaves the local map untouched.
 */
package de.ixveza.eclipse.launcher.che.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import de.ixveza.eclipse.launcher.che.exception.CheRuntimeException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CheWorkspace {
    public enum Status {
        STOPPED,
        STARTING,
        RUNNING,
        STOPPING
    }

    private String id;
    private Status status;
    private CheServer server;
    private CheAttribute attributes;
    private CheConfig config;
    private List<CheLink> links;

    /**
     * Created on first access so callers never get null. setLinks(null) is replaced by an empty
     * list on the next call.
     */
    public List<CheLink> getLinks() {
        if (links == null) {
            links = new ArrayList<CheLink>();
        }
        return links;
    }
    
    public void setLinks(List<CheLink> links) {
        this.links = links;
    }

    public CheServer getServer() {
        return server;
    }

    public void setServer(CheServer server) {
        // The identity check ends the mutual recursion with CheServer. The old server is detached
        // before the new one is attached, so through this path a workspace sits in at most one
        // server's map.
        if (this.server != server) {
            if (this.server != null) {
                this.server.removeWorkspace(this);
            }
            this.server = server;
            if (this.server != null) {
                this.server.addWorkspace(this);
            }
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        // Throws NullPointerException while no config is set.
        return config.getName();
    }

    public void setName(String name) {
        try {
            // Fetches the full workspace JSON and changes only config.name before sending it all
            // back, so other server-side fields are kept.
            JsonObject cheJsonWorkspace = getServer().getHttpRequestGenerator().createCheGetWorkspaceRequest(getId()).execute();
            JsonObject cheJsonConfig = cheJsonWorkspace.get("config").getAsJsonObject();
            cheJsonConfig.add("name", new JsonPrimitive(name));
            CheWorkspace cheWorkspaceResponse = getServer().getHttpRequestGenerator().createChePutWorkspaceRequest(cheJsonWorkspace)
                    .execute();
            // The response overwrites this object's id, status, config, links and attributes.
            cheWorkspaceResponse.copyTo(this);
        } catch (IOException e) {
            throw new CheRuntimeException("Failed rename Eclipse Che workspace", e);
        }
    }

    public Status getStatus() {
        return status;
    }

    public void setState(Status status) {
        this.status = status;
    }

    public CheConfig getConfig() {
        return config;
    }

    public void setConfig(CheConfig config) {
        this.config = config;
    }

    public boolean isRunning() {
        return getStatus() == Status.RUNNING;
    }

    public void stop() {
        try {
            getServer().getHttpRequestGenerator().createCheStopWorkspaceRuntimeRequest(getId()).execute();
            // Set only after the request returns without IOException; nothing here ever sets
            // STOPPED.
            setState(Status.STOPPING);
        } catch (IOException e) {
            throw new CheRuntimeException("Failed to stop Eclipse Che workspace", e);
        }
    }

    public void start() {
        try {
            CheWorkspace result = getServer().getHttpRequestGenerator().createCheStartWorkspaceRuntimeRequest(getName()).execute();
            result.copyTo(this);
        } catch (IOException e) {
            throw new CheRuntimeException("Failed to start Eclipse Che workspace", e);
        }
    }

    public void remove() {
        try {
            // Only the server-side delete; the object stays in the local map and keeps its server.
            getServer().getHttpRequestGenerator().createCheDeleteWorkspaceConfigRequest(getId()).execute();
        } catch (IOException e) {
            throw new CheRuntimeException("Failed to remove Eclipse Che workspace", e);
        }
    }

    public String getIdeUrl() {
        for (CheLink cheLink : getLinks()) {
            // The first link whose rel is exactly "ide url" wins. Returns null when none matches.
            if (cheLink.getRel().equals("ide url")) {
                return cheLink.getHref();
            }
        }
        return null;
    }

    public void copyTo(CheWorkspace target) {
        target.setId(getId());
        target.setState(getStatus());
        // Copies into the target's existing config object, so the target must already have one, or
        // this throws.
        getConfig().copyTo(target.getConfig());
        // Links and attributes are rebuilt as new objects, so source and target share none of
        // them.
        target.clearLinks();
        for (CheLink cheLink : getLinks()) {
            CheLink linkCopy = new CheLink();
            cheLink.copyTo(linkCopy);
            target.addLink(linkCopy);
        }
        CheAttribute attributeCopy = null;
        if (attributes != null) {
            attributeCopy = new CheAttribute();
            attributes.copyTo(attributeCopy);
        }
        // A null source attribute clears the target's attributes.
        target.setAttributes(attributeCopy);
    }

    public CheAttribute getAttributes() {
        return attributes;
    }

    public void setAttributes(CheAttribute attributes) {
        this.attributes = attributes;
    }

    public void addLink(CheLink link) {
        getLinks().add(link);
    }

    public void removeLink(CheLink link) {
        getLinks().remove(link);
    }

    public void clearLinks() {
        getLinks().clear();
    }
}
