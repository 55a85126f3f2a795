package de.ixveza.eclipse.launcher.che.install;

import de.ixveza.eclipse.launcher.ApplicationInterface;
import de.ixveza.eclipse.launcher.che.exception.CheDependencyInstallationException;
import de.ixveza.eclipse.launcher.che.exception.CheNoHardwareVirtualizationException;
import de.ixveza.eclipse.launcher.che.install.impl.linux.LinuxCheDependencyInstaller;
import de.ixveza.eclipse.launcher.che.install.impl.osx.OSXCheDependencyInstaller;
import de.ixveza.eclipse.launcher.che.install.impl.windows.WindowsCheDependencyInstaller;
import de.ixveza.eclipse.launcher.core.utils.OSUtils;
import de.ixveza.eclipse.launcher.utils.ProgressMonitor;

import java.util.List;

/**
 * Installs Eclipse Che dependencies, i.e. Vagrant, VirtualBox and Docker.
 */
public interface CheDependencyInstaller {

    /**
     * Detects and updates already installed dependencies.
     * <p>
     * For each detected dependency executables and current version is set.
     * </p>
     * 
     * @param dependencies List of Eclipse Che dependencies to detect and set executable and current version if found
     * @param monitor Progress monitor
     * @return Dependencies
     * @throws CheDependencyInstallationException Dependency and existing installation could not be detected
     */
    List<CheDependency> detectExistingDependencyInstallations(List<CheDependency> dependencies, ProgressMonitor monitor) throws CheDependencyInstallationException;

    /**
     * Re-detects and updates the executable of recently installed dependencies. This can be used to verify if a dependency is installed.
     * 
     * @param dependencies Dependencies of Eclipse Che to update
     * @param monitor Progress monitor
     * @return Dependencies
     * @throws CheDependencyInstallationException Failed to update the installation state of the dependencies
     */
    List<CheDependency> setRecentlyInstalledDependencyExecutable(List<CheDependency> dependencies, ProgressMonitor monitor) throws CheDependencyInstallationException;

    /**
     * Installs the provided dependencies.
     * 
     * @param dependencies Dependencies to install
     * @param monitor Progress monitor
     * @throws CheDependencyInstallationException Installing the dependencies failed
     */
    void installCheDependencies(List<CheDependency> dependencies, ProgressMonitor monitor) throws CheDependencyInstallationException;

    void setApplicationInterface(ApplicationInterface applicationInterface);

    ApplicationInterface getApplicationInterface();

    /**
     * Checks whether the execution environment is compatible with Eclipse Che, i.e. whether hardware virtualization is enabled, if it does not throws an
     * {@link CheNoHardwareVirtualizationException}
     * 
     * @throws CheNoHardwareVirtualizationException Execution environment is not compatible with Eclipse Che
     */
    void checkHardwareVirtualization() throws CheNoHardwareVirtualizationException;

    final class Factory {
        private Factory() {
            throw new UnsupportedOperationException();
        }

        public static CheDependencyInstaller create(ApplicationInterface applicationInterface) {
            CheDependencyInstaller installer = null;

            if (OSUtils.get().IS_OS_WINDOWS) {
                installer = new WindowsCheDependencyInstaller();
            } else if (OSUtils.get().IS_OS_LINUX) {
                installer = new LinuxCheDependencyInstaller();
            } else if (OSUtils.get().IS_OS_MAC_OSX) {
                installer = new OSXCheDependencyInstaller();
            }

            if (installer != null) {
                installer.setApplicationInterface(applicationInterface);
                return installer;
            }

            throw new IllegalStateException("Unkown operating system.");
        }
    }
}
