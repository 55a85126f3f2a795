package de.ixveza.eclipse.launcher.che.server;

/**
 * One entry of a workspace's "links" list in the Che REST API, e.g. rel "ide url" with the href
 * of the workspace IDE.
 */
public class CheLink {
    private String rel;
    private String href;

    public String getRel() {
        return rel;
    }

    public void setRel(String rel) {
        this.rel = rel;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    /**
     * Copies into an existing instance, so the target object keeps its identity.
     */
    public void copyTo(CheLink link) {
        link.setRel(rel);
        link.setHref(href);
    }
}
