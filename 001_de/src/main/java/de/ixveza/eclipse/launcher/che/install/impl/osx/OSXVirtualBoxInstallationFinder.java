/*
 * Finds the VirtualBox command-line executable on OS X through the inherited search over
 * /usr/local/bin and /usr/bin. When that finds nothing but a VirtualBox.app bundle exists in
 * /Applications or in the user's Applications folder, it throws instead of returning null, marking
 * the installation as present but unusable.
 */
package de.ixveza.eclipse.launcher.che.install.impl.osx;

import de.ixveza.eclipse.launcher.che.exception.CheDependencyInstallationException;
import de.ixveza.eclipse.launcher.che.install.LocateCheDependencyExecutableException;
import de.ixveza.eclipse.launcher.che.install.impl.VirtualBoxInstallationFinder;

import java.io.File;

/**
 * OS X specific operations for checking installation of dependencies of Eclipse Che.
 *
 */
public class OSXVirtualBoxInstallationFinder extends VirtualBoxInstallationFinder {

    public OSXVirtualBoxInstallationFinder() {
        super();
    }

    @Override
    protected String[] getLocationsToSearch() {
        return new String[] { "/usr/local/bin", "/usr/bin" };
    }

    @Override
    public File doFindExecutable() throws CheDependencyInstallationException {
        File executable = super.doFindExecutable();

        // /Applications is checked first, so when both bundles exist the message names only the
        // system-wide folder; with neither present, null is returned and the dependency counts as
        // not installed.
        if (executable == null) {
            String appLocation = null;
            if (rootApplicationAvailable()) {
                appLocation = "/Applications";
            } else if (userHomeAppAvailable()) {
                appLocation = System.getProperty("user.home") + "/Applications";
            }

            if (appLocation != null) {
                throw new LocateCheDependencyExecutableException(
                        "Found VirtualBox app in " + appLocation + ", but could not locate a vboxmanage executable.");
            }
        }

        return executable;
    }

    private boolean rootApplicationAvailable() {
        return new File("/Applications/VirtualBox.app").isDirectory();
    }

    private boolean userHomeAppAvailable() {
        // Uses the inherited helper with a path relative to the user's home, matching the folder
        // named in the exception message.
        return userHomeRelativeFile("/Applications/VirtualBox.app").isDirectory();
    }
}
