/*
 * Holds a workspace's stack id. copyTo writes that id into another instance, which
 * CheWorkspace.copyTo relies on.
 */
package de.ixveza.eclipse.launcher.che.server;

public class CheAttribute {
    private String stackId;

    public String getStackId() {
        return stackId;
    }

    public void setStackId(String stackId) {
        this.stackId = stackId;
    }
    
    public void copyTo(CheAttribute attribute) {
        attribute.setStackId(stackId);
    }
}
