/*
 * Forwards all progress to a primary monitor while treating cancellation of any of several
 * monitors as cancellation of all. Each progress call first polls isCanceled, which copies a
 * cancel found on any monitor to every monitor, including the primary, so the wrapped monitor sees
 * it on its next check.
 */
package de.ixveza.eclipse.launcher.oomph.util;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ProgressMonitorWrapper;

public class CombinedCancellationMonitor extends ProgressMonitorWrapper {
	private final IProgressMonitor[] monitors;

	public CombinedCancellationMonitor(IProgressMonitor primaryMonitor, IProgressMonitor... otherMonitors) {
		super(primaryMonitor);

		if (otherMonitors == null || otherMonitors.length == 0) {
			// The primary monitor is always slot 0, so it is polled first and receives setCanceled
			// like the others.
			monitors = new IProgressMonitor[] { primaryMonitor };
		} else {
			monitors = new IProgressMonitor[otherMonitors.length + 1];
			monitors[0] = primaryMonitor;
			System.arraycopy(otherMonitors, 0, monitors, 1, otherMonitors.length);
		}
	}

	@Override
	public void beginTask(String name, int totalWork) {
		updateCanceled();
		super.beginTask(name, totalWork);
	}

	@Override
	public void done() {
		updateCanceled();
		super.done();
	}

	@Override
	public void internalWorked(double work) {
		updateCanceled();
		super.internalWorked(work);
	}

	private void updateCanceled() {
		isCanceled();
	}

	@Override
	public boolean isCanceled() {
		for (IProgressMonitor monitor : monitors) {
			if (monitor.isCanceled()) {
				setCanceled(true);
				return true;
			}
		}

		return false;
	}

	@Override
	public void setCanceled(boolean b) {
		// False is also applied to every monitor, so a reset clears the cancel flag everywhere.
		for (IProgressMonitor monitor : monitors) {
			monitor.setCanceled(b);
		}
	}

	@Override
	public void subTask(String name) {
		updateCanceled();
		super.subTask(name);
	}

	@Override
	public void worked(int work) {
		updateCanceled();
		super.worked(work);
	}
}
