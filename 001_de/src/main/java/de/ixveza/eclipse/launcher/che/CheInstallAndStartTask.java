/*
 * Background JavaFX task that makes sure the Che server runs. It checks the running state first;
 * only if the server is down does it run the install task and then the start task, waiting for
 * each to finish before going on. The parent progress monitor is split into shares of 0.1, 0.2 and
 * 0.7, which add up to the whole.
 */
package de.ixveza.eclipse.launcher.che;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.che.server.CheServer;
import de.ixveza.eclipse.launcher.utils.ProgressMonitor;
import de.ixveza.eclipse.launcher.utils.SubProgressMonitor;

import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javafx.concurrent.Task;

/**
 * Checks the status of the Eclipse Che server and installs and starts it if
 * it is not running.
 */
public class CheInstallAndStartTask extends Task<Void> {

	private Launcher launcher;
	private ProgressMonitor monitor;

	public CheInstallAndStartTask(Launcher launcher, ProgressMonitor monitor) {
		this.launcher = launcher;
		this.monitor = monitor;
	}

	@Override
	protected Void call() throws Exception {
		CheManagement cheManagement = launcher.getCheManagement();
		CheServer cheServer = cheManagement.getServer();

		// When the server is already running, install and start are skipped and only the 0.1 share
		// reports progress.
		boolean running = checkRunning(cheServer, new SubProgressMonitor(monitor, 0.1));
		if (!running) {

			try {
				CheInstallTask cheInstallTask = new CheInstallTask(launcher, new SubProgressMonitor(monitor, 0.2));
				// get blocks until the install subtask ends, so starting never overlaps
				// installation.
				launcher.start(cheInstallTask).get();
			
				CheStartTask cheStartTask = new CheStartTask(launcher, new SubProgressMonitor(monitor, 0.7));
				launcher.start(cheStartTask).get();
			} catch (ExecutionException ex) {
				// Rethrows the subtask's own exception rather than the wrapper, so this task fails
				// with the install or start failure type.
				throw (Exception) ex.getCause();
			}
		}
		return null;
	}

	private boolean checkRunning(CheServer cheServer, SubProgressMonitor subProgressMonitor) {
		subProgressMonitor.setCurrentTaskName("Checking running status of Che server ...");
		subProgressMonitor.workDone(0.0);
		logCheckRunning(launcher);
		boolean wasRunning = cheServer.isRunning();
		logCheckRunningCompleted(wasRunning);

		subProgressMonitor.done();
		return wasRunning;
	}

	private void logCheckRunningCompleted(boolean isRunning) {
		launcher.log(Level.FINE, "Eclipse Che server running state: " + isRunning);
	}

	private static void logCheckRunning(Launcher launcher) {
		launcher.log(Level.FINE, "Checking running state of Eclipse Che server ...");
	}

}
