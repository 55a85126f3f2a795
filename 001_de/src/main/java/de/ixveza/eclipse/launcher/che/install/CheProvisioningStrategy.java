package de.ixveza.eclipse.launcher.che.install;

import de.ixveza.eclipse.launcher.ApplicationInterface;
import de.ixveza.eclipse.launcher.che.exception.CheDependencyInstallationException;
import de.ixveza.eclipse.launcher.che.server.CheServer;
import de.ixveza.eclipse.launcher.utils.ProgressMonitor;

import java.util.List;

/**
 * Encodes provisioning strategies to install eclipse che on the current operating system.
 */
public interface CheProvisioningStrategy {

    /**
     * Tests if provisioning this strategy to the executing environment - the operating system of the machine eclipse che gets installed to - is
     * applicable.
     * 
     * @param monitor monitor for result
     * @return true the provisioning strategy is applicable
     */
    boolean isApplicable(ProgressMonitor monitor);

    /**
     * Returns the dependencies of Eclipse Che that are required for the provisioning strategy.
     * <p>
     * Dependencies include i.e. Vagrant, VirtualBox, Microsoft Visual C++ 2010 Redistributable Package on Windows and Docker.
     * </p>
     * 
     * @return List of dependencies of Eclipse Che. Should be unmodifiable.
     */
    List<CheDependency> getDependencies();

    /**
     * Tests for the dependencies of the provisioning strategy and installs those that are not installed.
     * 
     * @param applicationInterface application interface
     * @param monitor monitor for result
     * @throws CheDependencyInstallationException Dependencies could not to be installed
     */
    void installDependencies(ApplicationInterface applicationInterface, ProgressMonitor monitor) throws CheDependencyInstallationException;

    /**
     * Starts the server using the provisioning strategy.
     * 
     * @param server Server to start containing meta information.
     * @param monitor monitor for result
     */
    void startServer(CheServer server, ProgressMonitor monitor);

    /**
     * Stops the server using the provisioning strategy on the execution environment, i.e. the local machine.
     * 
     * @param server Server to stop
     * @param monitor monitor for result
     */
    void stopServer(CheServer server, ProgressMonitor monitor);

    /**
     * Uninstalls the provisioning strategy from the execution environment.
     * 
     * @param monitor monitor for result
     */
    void uninstall(ProgressMonitor monitor);
}
