/*
 * Supplies the dependency list and the command provisioner for running the che server inside a
 * VirtualBox machine driven by Vagrant, on top of the provisioning flow of the base class.
 * installDependencies first checks hardware virtualization, then hands the lazily built dependency
 * list to a CheDependencyProvisioner. createCheProvisioner wires configured Vagrant and VBoxManage
 * tool wrappers into a CheVagrantProvisioner rooted in the workspace.
 */
package de.ixveza.eclipse.launcher.che.install.impl;

import de.ixveza.eclipse.launcher.ApplicationInterface;
import de.ixveza.eclipse.launcher.che.exception.CheDependencyInstallationException;
import de.ixveza.eclipse.launcher.che.install.CheDependency;
import de.ixveza.eclipse.launcher.che.install.CheDependency.Identifier;
import de.ixveza.eclipse.launcher.che.install.CheDependencyProvisioner;
import de.ixveza.eclipse.launcher.che.install.impl.vagrant.CheVagrantProvisioner;
import de.ixveza.eclipse.launcher.che.install.impl.vagrant.VBoxManage;
import de.ixveza.eclipse.launcher.che.install.impl.vagrant.Vagrant;
import de.ixveza.eclipse.launcher.che.server.CheServer;
import de.ixveza.eclipse.launcher.core.utils.OSUtils;
import de.ixveza.eclipse.launcher.utils.ProgressMonitor;
import de.ixveza.eclipse.launcher.utils.SubProgressMonitor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VirtualBoxVagrantProvisioningStrategy extends AbstractCheProvisioningStrategy {

    /**
     * Built on the first call to getDependencies and reused after that; null until then.
     */
    private List<CheDependency> dependencies;

    public VirtualBoxVagrantProvisioningStrategy(ApplicationInterface application) {
        super(application);
    }

    @Override
    public boolean isApplicable(ProgressMonitor monitor) {
        return true;
    }

    @Override
    public void installDependencies(ApplicationInterface application, ProgressMonitor monitor) throws CheDependencyInstallationException {
        CheDependencyProvisioner dependencyProvisioner = new CheDependencyProvisioner(application);
        // Virtualization is checked before provision is called, so a host that cannot run a VM
        // fails before any dependency is installed.
        dependencyProvisioner.checkHardwareVirtualization();
        // The install step reports through a child monitor created with a 0.2 share of the
        // parent's progress.
        ProgressMonitor installProgress = new SubProgressMonitor(monitor, 0.2d);
        dependencyProvisioner.provision(getDependencies(), installProgress);
    }

    @Override
    public void uninstall(ProgressMonitor monitor) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void stopServer(CheServer server, ProgressMonitor monitor) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<CheDependency> getDependencies() {
        // Filled only once; later calls return the same list instance, so callers see any change
        // made to it. On Windows it holds three entries (VirtualBox, Vagrant and VCREDIST); on
        // other systems it holds only the first two.
        if (dependencies == null) {
            dependencies = new ArrayList<CheDependency>();
            dependencies.add(new CheDependencyImpl(Identifier.VIRTUALBOX, "5.0.0"));
            dependencies.add(new CheDependencyImpl(Identifier.VAGRANT, "1.8.0"));
            if (OSUtils.get().IS_OS_WINDOWS) {
                dependencies.add(new CheDependencyImpl(Identifier.VCREDIST, "10.0"));
            }
        }
        return dependencies;
    }

    @Override
    protected CheVagrantProvisioner createCheProvisioner() {
        // The che folder under the workspace base serves as both the Vagrant profile directory and
        // the workspace data directory.
        File workspaceDir = new File(application.getWorkspaceBase(), "che");
        File vagrantProfileDir = workspaceDir;
        // Each tool wrapper is passed, with its dependency identifier, to the inherited configure
        // method before it is used.
        VBoxManage vboxManage = configureVBoxManage();
        Vagrant vagrant = configureVagrant();
        CheVagrantProvisioner cheVagrantProvisioner = new CheVagrantProvisioner(vagrant, vboxManage, application);
        cheVagrantProvisioner.setVagrantProfileDir(vagrantProfileDir);
        cheVagrantProvisioner.setWorkspaceDataDir(workspaceDir);
        return cheVagrantProvisioner;
    }

    private VBoxManage configureVBoxManage() {
        VBoxManage vboxManage = new VBoxManage();
        configure(vboxManage, Identifier.VIRTUALBOX);
        return vboxManage;
    }

    private Vagrant configureVagrant() {
        Vagrant vagrant = new Vagrant();
        configure(vagrant, Identifier.VAGRANT);
        return vagrant;
    }
}
