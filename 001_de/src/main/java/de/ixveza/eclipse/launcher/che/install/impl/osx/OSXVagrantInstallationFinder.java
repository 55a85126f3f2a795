/*
 * Finds the vagrant executable on OS X by searching the listed bin folders through the inherited
 * lookup. When /opt/vagrant exists but no executable was found, it reports a broken installation
 * instead of a missing one.
 */
package de.ixveza.eclipse.launcher.che.install.impl.osx;

import de.ixveza.eclipse.launcher.che.exception.CheDependencyInstallationException;
import de.ixveza.eclipse.launcher.che.install.LocateCheDependencyExecutableException;
import de.ixveza.eclipse.launcher.che.install.impl.VagrantInstallationFinder;

import java.io.File;

/**
 * OS X specific operations for checking installation of dependencies of Eclipse Che.
 *
 */
public class OSXVagrantInstallationFinder extends VagrantInstallationFinder {

    public OSXVagrantInstallationFinder() {
        super();
    }

    @Override
    protected File doFindExecutable() throws CheDependencyInstallationException {
        File executable = super.doFindExecutable();

        // A null result normally means not installed; throwing here instead makes detection fail
        // rather than go on to install over a present but unusable copy.
        if (executable == null && vagrantOptFolderPresent()) {
            throw new LocateCheDependencyExecutableException(
                    "Found /opt/vagrant folder but could not locate any vagrant executable.");
        }

        return executable;
    }

    @Override
    protected String[] getLocationsToSearch() {
        // The vagrant-specific folder is listed before the shared bin folders.
        return new String[] { "/opt/vagrant/bin", "/usr/local/bin", "/usr/bin" };
    }

    private boolean vagrantOptFolderPresent() {
        return new File("/opt/vagrant").isDirectory();
    }
}
