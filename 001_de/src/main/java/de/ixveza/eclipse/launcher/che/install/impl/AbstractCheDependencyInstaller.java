/*
 * Base for dependency installers: it stores the application interface passed in by the caller and
 * provides a hardware virtualization check that does nothing by default.
 */
package de.ixveza.eclipse.launcher.che.install.impl;

import de.ixveza.eclipse.launcher.ApplicationInterface;
import de.ixveza.eclipse.launcher.che.install.CheDependencyInstaller;

public abstract class AbstractCheDependencyInstaller implements CheDependencyInstaller {

    private ApplicationInterface applicationInterface;

    @Override
    public void setApplicationInterface(ApplicationInterface launcher) {
        this.applicationInterface = launcher;
    }

    @Override
    public ApplicationInterface getApplicationInterface() {
        return applicationInterface;
    }

    /**
     * This is an empty default, so any real check has to come from a subclass that overrides it.
     */
    @Override
    public void checkHardwareVirtualization() {// no-op
    }
}
