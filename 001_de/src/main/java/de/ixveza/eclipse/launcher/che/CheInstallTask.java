/*
 * Installs the dependencies Che needs, through the provisioning strategy held by CheManagement, as
 * a background JavaFX task. Each known failure type is turned into a user-facing error dialog and
 * then rethrown, so the task still fails and anything waiting on it sees the original exception.
 * Exceptions of other types pass through without a dialog.
 */
package de.ixveza.eclipse.launcher.che;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.Messages;
import de.ixveza.eclipse.launcher.che.exception.CheBrokenDependencyException;
import de.ixveza.eclipse.launcher.che.exception.CheDependencyInstallationException;
import de.ixveza.eclipse.launcher.che.exception.CheDependencyVersionMismatchException;
import de.ixveza.eclipse.launcher.che.exception.CheHyperVActiveException;
import de.ixveza.eclipse.launcher.che.exception.CheNoHardwareVirtualizationException;
import de.ixveza.eclipse.launcher.che.install.CheDependency;
import de.ixveza.eclipse.launcher.che.install.UnsupportedOperatingSystemException;
import de.ixveza.eclipse.launcher.utils.ProgressMonitor;

import java.text.MessageFormat;

import javafx.concurrent.Task;

public class CheInstallTask extends Task<Void> {

	private Launcher launcher;
	private ProgressMonitor monitor;

	/**
	 * 
	 * @param launcher
	 *            current launcher instance
	 * @param monitor
	 *            progress monitor to use
	 */
	public CheInstallTask(Launcher launcher, ProgressMonitor monitor) {
		this.launcher = launcher;
		this.monitor = monitor;
	}

	@Override
	protected Void call() throws Exception {
		try {
			// getProvisioningStrategy blocks until strategy detection has finished.
			launcher.getCheManagement().getProvisioningStrategy().installDependencies(launcher, monitor);
			return null;
		} catch (UnsupportedOperatingSystemException e) {
			// Builds "<localized message> Reason: <reason label>" from the exception's reason
			// label.
			String errorMessage = MessageFormat.format("{0} Reason: {1}",
					Messages.getString("Che.Installation.Failure.UnsupportedOS"), e.getReasonLabel());
			launcher.showError(errorMessage);
			throw e;
		} catch (CheHyperVActiveException e) {
			launcher.showError(Messages.getString("Che.Installation.Failure.HyperV"), e);
			throw e;
		} catch (CheNoHardwareVirtualizationException e) {
			launcher.showError(Messages.getString("Che.Server.Error.VTX"), e);
			throw e;
		} catch (CheDependencyVersionMismatchException e) {
			// The dependency label fills both {0} and {3}; the minimum and found versions come
			// from the dependency carried by the exception.
			CheDependency dependency = e.getDependency();
			String dependencyLabel = dependency.getIdentifier().label;
			launcher.showError(
					MessageFormat.format(
							"Sorry, but installation of Eclipse Che failed. Che requires at least {0} {1}, but version {2} has been found. Upgrade or uninstall {3} and try again.",
							dependencyLabel, dependency.getMinimumVersion(), dependency.getCurrentVersion(),
							dependencyLabel),
					e);
			throw e;
		} catch (CheBrokenDependencyException e) {
			String dependencyLabel = e.getDependency().getIdentifier().label;

			launcher.showError(
					"Sorry, but installation of dependencies for Eclipse Che failed. {0} has been found but it is broken. Please uninstall {0} and try again.",
					dependencyLabel, e);
			throw e;
		} catch (CheDependencyInstallationException e) {
			// Caught last, with the generic dependency-failure text.
			launcher.showError(Messages.getString("Che.Installation.Failure.Dependencies"), e);
			throw e;
		}
	}

}
