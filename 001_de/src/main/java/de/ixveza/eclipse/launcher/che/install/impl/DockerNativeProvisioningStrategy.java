/*
 * Decides whether Che can run on a locally installed Docker and, when it can, builds a
 * Docker-based provisioner. isApplicable checks four things in order and stops at the first
 * failure: the OS (only Windows at version 10 or above passes), a detected docker executable, the
 * version against a minimum of 1.12, and, on Windows, that Hyper-V is not reported absent. One
 * Docker dependency object is created lazily and shared. Detection fills it, and
 * installDependencies and configure later read from it. Uninstalling and stopping the server do
 * nothing.
 */
package de.ixveza.eclipse.launcher.che.install.impl;

import de.ixveza.eclipse.launcher.ApplicationInterface;
import de.ixveza.eclipse.launcher.che.exception.CheDependencyInstallationException;
import de.ixveza.eclipse.launcher.che.exception.CheDependencyVersionException;
import de.ixveza.eclipse.launcher.che.exception.CheDependencyVersionMismatchException;
import de.ixveza.eclipse.launcher.che.install.CheDependency;
import de.ixveza.eclipse.launcher.che.install.CheDependencyInstaller;
import de.ixveza.eclipse.launcher.che.install.impl.docker.CheDockerProvisioner;
import de.ixveza.eclipse.launcher.che.install.impl.docker.Docker;
import de.ixveza.eclipse.launcher.che.install.impl.windows.WindowsCheDependencyInstaller;
import de.ixveza.eclipse.launcher.che.server.CheServer;
import de.ixveza.eclipse.launcher.core.utils.OSUtils;
import de.ixveza.eclipse.launcher.utils.ProgressMonitor;
import de.ixveza.eclipse.launcher.utils.p2.OSGiVersion;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

/**
 * The native strategy provisions Che by using Docker natively
 *
 */
public class DockerNativeProvisioningStrategy extends AbstractCheProvisioningStrategy {

    /**
     * This is the lowest accepted Windows version. It is compared with the OS version after that
     * version has been parsed into the same type.
     */
    private static final OSGiVersion WINDOWS_10 = new OSGiVersion(10, 0, 0, null);

    private CheDependency dockerDependency;

    /**
     * .ctor
     */
    public DockerNativeProvisioningStrategy(ApplicationInterface application) {
        super(application);
    }

    /**
     * @return the application
     */
    public ApplicationInterface getApplication() {
        return this.application;
    }

    /**
     * The order matters: the version check reads the current version of the shared dependency, and
     * that is only available after hasDockerInstallation has run detection on the same object.
     */
    @Override
    public boolean isApplicable(ProgressMonitor monitor) {
        if (!isApplicableOS()) {
            return false;
        }

        if (!hasDockerInstallation(monitor)) {
            return false;
        }

        if (!hasCompatibleDockerVersion()) {
            return false;
        }

        // docker on windows uses hyper-v (which is part of windows 10),
        // a check for hyper-v must be performed
        // Linux and OSX should work without any additional checking
        if (OSUtils.get().IS_OS_WINDOWS && !checkHyperVPresent()) {
            return false;
        }

        return true;
    }

    /**
     * Only an explicit FALSE counts as absent. A null result, meaning unknown, is treated as
     * present.
     */
    private static boolean checkHyperVPresent() {
        Boolean hyperVPresent = WindowsCheDependencyInstaller.isHyperVPresent();
        if (Boolean.FALSE.equals(hyperVPresent)) {
            return false;
        }

        return true;
    }

    /**
     * A version mismatch is logged at INFO and any other version error at SEVERE. Both cases
     * return false, so isApplicable rejects the strategy.
     */
    private boolean hasCompatibleDockerVersion() {
        try {
            CheDependencyImpl.checkMinimumVersion(getDockerDependency());
        } catch (CheDependencyVersionMismatchException e) {
            application.log(Level.INFO, "Existing docker installation does not match the required minimum version");
            return false;
        } catch (CheDependencyVersionException e) {
            application.log(Level.SEVERE, "Error while checking for installed docker version", e);
            return false;
        }
        return true;
    }

    /**
     * Fails when detection throws, when it leaves no executable, or when the executable it found
     * no longer exists on disk.
     */
    private boolean hasDockerInstallation(ProgressMonitor monitor) {
        CheDependencyInstaller installer = CheDependencyInstaller.Factory.create(application);
        try {
            installer.detectExistingDependencyInstallations(getDependencies(), monitor);
        } catch (CheDependencyInstallationException e) {
            application.log(Level.SEVERE, "Error while checking for docker installation", e);
            return false;
        }
        if (getDockerDependency().getExecutable() == null || !getDockerDependency().getExecutable().exists()) {
            application.log(Level.INFO, "No existing docker installation found");
            return false;
        }
        return true;
    }

    /**
     * Windows is the only OS that can pass. For example, a parsed version of 6.3.0 is below
     * 10.0.0, so compareTo is positive and this returns false. A version string that cannot be
     * parsed is logged and also returns false.
     */
    private boolean isApplicableOS() {
        if (OSUtils.get().IS_OS_WINDOWS) {
            // windows requires at least windows 10 Professional with Hyper V
            // enabled
            try {
                OSGiVersion osVersion = new OSGiVersion(OSUtils.get().getOSVersion());
                if (WINDOWS_10.compareTo(osVersion) > 0) {
                    return false;
                }
            } catch (Exception e) {
                application.log(Level.SEVERE, "Failed to determine Windows version", e);
                return false;
            }
        } else {
            // TODO at least 64bit linux / 64bit osx...
            return false;
        }
        return true;
    }

    @Override
    public void uninstall(ProgressMonitor monitor) {
        // TODO maybe uninstall each dependency but keep images and volumes to preserve data? Later...

    }

    /**
     * This single-element list means configure appends only Docker's folder to the path.
     */
    @Override
    public List<CheDependency> getDependencies() {
        return Collections.singletonList(getDockerDependency());
    }

    /**
     * @return the dockerDependency
     */
    public CheDependency getDockerDependency() {
        // The dependency is created once with a minimum version of 1.12 and reused, so any state
        // that detection writes into it persists for later calls.
        if (dockerDependency == null) {
            dockerDependency = new CheDependencyImpl(CheDependency.Identifier.DOCKER, "1.12");
        }
        return dockerDependency;
    }

    /* (non-Javadoc)
     * @see de.ixveza.eclipse.launcher.che.install.CheProvisioningStrategy#installDependencies(de.ixveza.eclipse.launcher.ApplicationInterface, de.ixveza.eclipse.launcher.utils.ProgressMonitor)
     */
    @Override
    public void installDependencies(ApplicationInterface application, ProgressMonitor monitor) throws CheDependencyInstallationException {
        // Nothing is installed here. The call succeeds only when detection already found an
        // executable that still exists; otherwise it throws and asks for Docker at or above the
        // minimum version.
        if (getDockerDependency().getExecutable() != null && getDockerDependency().getExecutable().exists()) {
            return;
        }

        throw new CheDependencyInstallationException("No docker installation found. Please install docker >= " + getDockerDependency().getMinimumVersion() + " to proceed.");
    }

    /**
     * @see de.ixveza.eclipse.launcher.che.install.impl.AbstractCheProvisioningStrategy#createCheProvisioner()
     */
    @Override
    protected CheDockerProvisioner createCheProvisioner() {

        // The workspace data directory is "che" under the workspace base. The base class reads the
        // server URL marker file from this directory.
        File workspaceDir = new File(application.getWorkspaceBase(), "che");

        Docker docker = configureDocker();

        CheDockerProvisioner cheProvisioner = new CheDockerProvisioner(application, docker);
        cheProvisioner.setWorkspaceDataDir(workspaceDir);
        return cheProvisioner;
    }

    /**
     * configure sets the docker executable's absolute path on the command and extends its path
     * variable with the executable's folder.
     */
    private Docker configureDocker() {
        Docker docker = new Docker();
        configure(docker, CheDependency.Identifier.DOCKER);

        return docker;
    }

    @Override
    public void stopServer(CheServer server, ProgressMonitor monitor) {
    }

}
