/*
 * Finds Docker by looking up the "docker" executable on the path. It reports the installed version
 * by querying it through the Docker command wrapper. The class is abstract, so concrete finders
 * extend it.
 */
package de.ixveza.eclipse.launcher.che.install.impl;

import de.ixveza.eclipse.launcher.che.exception.CheDependencyInstallationException;
import de.ixveza.eclipse.launcher.che.install.AbstractInstallationFinder;
import de.ixveza.eclipse.launcher.che.install.impl.docker.Docker;

import java.io.File;

/**
 * All OS specific {@link InstallationFinder} implementations for docker
 *
 */
public abstract class DockerInstallationFinder extends AbstractInstallationFinder {

    public DockerInstallationFinder() {
        super("Docker");
    }

    @Override
    protected File doFindExecutable() throws CheDependencyInstallationException {
        // find installation
        return locateExecutableInPath("docker");
    }

    @Override
    public String determineInstalledVersion(File installationExecutable) throws CheDependencyInstallationException {
        // The wrapper runs with the executable's own folder as its working directory. The version
        // object it returns is turned into a string with toString.
        return new Docker().executable(installationExecutable.getAbsolutePath())
                .workingDirectory(installationExecutable.getParentFile())
                .getVersion()
                .toString();
    }

}
