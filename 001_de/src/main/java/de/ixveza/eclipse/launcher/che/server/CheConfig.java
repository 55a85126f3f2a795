package de.ixveza.eclipse.launcher.che.server;

/**
 * The "config" object of a workspace in the Che REST API; it carries the workspace name.
 */
public class CheConfig {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Copies into an existing instance, so the target object keeps its identity.
     */
    public void copyTo(CheConfig config) {
        config.setName(name);
    }
}
