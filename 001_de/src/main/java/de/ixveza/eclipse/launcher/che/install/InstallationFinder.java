package de.ixveza.eclipse.launcher.che.install;

import de.ixveza.eclipse.launcher.che.exception.CheDependencyInstallationException;

import java.io.File;
import java.util.List;

/**
 * Finds and returns the executable of the dependencies of Eclipse Che.
 */
public interface InstallationFinder {

    /**
     * Finds and returns the executable of the dependency. Returns <code>null</code> if it does not exist.
     * 
     * @return The executable or null
     * @throws CheDependencyInstallationException Failed to perform operation
     */
    File findExecutable() throws CheDependencyInstallationException;

    /**
     * Reads and returns the version of the installed application.
     * 
     * @param executable The executable of the dependency.
     * @return The read version of the dependency.
     * @throws CheDependencyInstallationException Failed to read the version.
     */
    String determineInstalledVersion(File executable) throws CheDependencyInstallationException;

    interface DependencyAware extends InstallationFinder {
        /**
         * Sets the dependencies whose executables should be found.
         * 
         * @param dependencies The dependencies whose executables should be found.
         */
        void setDependencies(List<CheDependency> dependencies);
    }

}
