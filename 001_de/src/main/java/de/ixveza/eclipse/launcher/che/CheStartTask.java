/*
 * Starts the Che server with the detected provisioning strategy on a background JavaFX task and
 * checks afterwards that it really runs. A missing strategy, or a server still not running after
 * startServer returns, shows a warning and ends in CheStartupException. Known Che failures raised
 * during startup show a matching error dialog and are rethrown, so the task fails with the
 * original exception.
 */
package de.ixveza.eclipse.launcher.che;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.Messages;
import de.ixveza.eclipse.launcher.che.exception.CheNoHardwareVirtualizationException;
import de.ixveza.eclipse.launcher.che.exception.CheRuntimeException;
import de.ixveza.eclipse.launcher.che.exception.CheStartupException;
import de.ixveza.eclipse.launcher.che.exception.CheVagrantDhcpConflictException;
import de.ixveza.eclipse.launcher.che.exception.CheVagrantException;
import de.ixveza.eclipse.launcher.che.exception.CheVagrantMachineExistsException;
import de.ixveza.eclipse.launcher.che.exception.CheVolumeMountingException;
import de.ixveza.eclipse.launcher.che.server.CheServer;
import de.ixveza.eclipse.launcher.utils.ProgressMonitor;

import javafx.concurrent.Task;

public class CheStartTask extends Task<Void> {

	private final Launcher launcher;
	private ProgressMonitor monitor;

	public CheStartTask(Launcher launcher, ProgressMonitor monitor) {
		this.launcher = launcher;
		this.monitor = monitor;
	}

	@Override
	protected Void call() throws Exception {
		CheManagement cheManagement = launcher.getCheManagement();

		try {
			CheServer server = cheManagement.getServer();
			// getProvisioningStrategy blocks until detection finishes and yields null when no
			// strategy applies; this check keeps startServer from being called on null.
			if (cheManagement.getProvisioningStrategy() == null) {
				String startError = Messages.getString("Che.Server.Start.Error");
				launcher.showWarning(startError);
				throw new CheStartupException(startError);
			}
			cheManagement.getProvisioningStrategy().startServer(server, monitor);

			// Returning from startServer is not taken as success; the server's running state
			// decides.
			if (server.isRunning()) {
				return null;
			}

			String message = Messages.getString("Che.Installation.Success.Start.Error");
			launcher.showWarning(message);
			throw new CheStartupException(message);
		} catch (CheNoHardwareVirtualizationException e) {
			launcher.showError(Messages.getString("Che.Server.Error.VTX"), e);
			throw e;
		} catch (CheVagrantMachineExistsException e) {
			launcher.showError(Messages.getString("Che.Server.Error.MachineExists"), e);
			throw e;
		} catch (CheVagrantDhcpConflictException e) {
			launcher.showError(Messages.getString("Che.Server.Error.DhcpConflict"), e);
			throw e;
		} catch (CheVolumeMountingException e) {
			launcher.showError(Messages.getString("Che.Server.Error.UserHomeNotMounted"), e);
			throw e;
		} catch (CheVagrantException e) {
			launcher.showError(Messages.getString("Che.Server.Start.Error"), e);
			throw e;
		} catch (CheStartupException e) {
			throw e;
		} catch (CheRuntimeException e) {
			// Any other Che runtime failure gets the generic start-error text.
			launcher.showError(Messages.getString("Che.Server.Start.Error"), e);
			throw e;
		}
	}
}
