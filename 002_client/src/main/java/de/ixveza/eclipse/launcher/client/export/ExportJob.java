/*
 * Exports the Oomph setup profile through ProfileExporter, then keeps itself running by scheduling
 * a helper job that re-schedules it two minutes later. The first run of any instance waits for
 * startup setup to finish, and the export runs only when Oomph's perform handler is enabled.
 * Errors become statuses that are logged once per distinct message-and-stack text, and a
 * successful export clears that memory. Both jobs report the bundle as their family, so they can
 * be found or cancelled together.
 */
package de.ixveza.eclipse.launcher.client.export;

import de.ixveza.eclipse.launcher.oomph.util.DebugHelper;
import de.ixveza.eclipse.launcher.oomph.util.LogHelper;
import de.ixveza.eclipse.launcher.oomph.util.NonInteractive;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.oomph.setup.presentation.handlers.PerformHandler;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class ExportJob extends Job {

	/**
	 * Serves as the job family key in both belongsTo methods and as the name for the debug option
	 * lookup.
	 */
	private final Bundle bundle = FrameworkUtil.getBundle(ExportJob.class);

	/**
	 * Hidden system job that, once its delay has passed, only schedules the outer job again.
	 */
	private class RescheduleJob extends Job {

		public RescheduleJob() {
			super("Waiting to export Eclipse Profile");
			setUser(false);
			setSystem(true);
			setPriority(Job.SHORT);
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			ExportJob.this.schedule();
			return Status.OK_STATUS;
		}

		@Override
		public boolean belongsTo(Object family) {
			if (family == bundle) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Trimmed error texts already logged; cleared after each successful export so that a failure
	 * which comes back is logged again.
	 */
	private Set<String> loggedExceptions = new HashSet<>();

	private RescheduleJob rescheduleJob = new RescheduleJob();

	public ExportJob() {
		super(Messages.ExportJob_Name);
		setUser(false);
		setPriority(Job.DECORATE);
	}

	/**
	 * Static, so across all instances only the very first run waits for startup.
	 */
	private static AtomicBoolean firstRun = new AtomicBoolean(true);

	private boolean reschedule = true;

	@Override
	public IStatus run(IProgressMonitor monitor) {
		IStatus errorStatus = null;
		try {
			// getAndSet flips the flag atomically, so even concurrent runs wait at most once.
			if (firstRun.getAndSet(false)) {
				NonInteractive.waitForStartupPerformed(monitor);
			}

			if (!monitor.isCanceled() && new PerformHandler().isEnabled()) {
				monitor.subTask(Messages.ExportJob_SubName);

				ProfileExporter exporter = new ProfileExporter();
				exporter.exportProfile(monitor);

				if (exporter.wasUpdated()) {
					LogHelper.create(this).log().info("Wrote setup description to {0}", exporter.getSetupFile());
				}

				loggedExceptions.clear();
			}
		} catch (IOException ex) {
			errorStatus = LogHelper.create(this).create().error(Messages.ExportJob_ErrorWhileSaving, ex);
		} catch (ExecutionException ex) {
			// The wrapped cause is reported instead of the ExecutionException itself.
			Throwable cause = ex.getCause();
			errorStatus = LogHelper.create(this).create().error(Messages.ExportJob_ErrorWhileAnalyzing, cause);
		} catch (Exception ex) {
			errorStatus = LogHelper.create(this).create().error(Messages.ExportJob_ErrorInternal, ex);
		} finally {
			// With the autoexit debug option set, Eclipse closes after one pass instead of
			// rescheduling.
			boolean autoexit = new DebugHelper(bundle.getSymbolicName()).isDebug("autoexit"); //$NON-NLS-1$
			if (autoexit) {
				NonInteractive.closeEclipse(0, true);
			} else {
				if (reschedule) {
					// 2 * 60 * 1000 = 120000 ms, so the helper fires two minutes after this run
					// ends; setReschedule(false) stops the loop.
					rescheduleJob.schedule(2 * 60 * 1000);
				}
			}

			if (errorStatus != null) {
				log(errorStatus);
			}
		}
		return Status.OK_STATUS;
	}

	public void setReschedule(boolean reschedule) {
		this.reschedule = reschedule;
	}

	private void log(IStatus errorStatus) {
		String error = errorStatus.toString();
		Throwable ex = errorStatus.getException();
		if (ex != null) {
			StringWriter writer = new StringWriter();
			writer.append(error).append("\n");
			ex.printStackTrace(new PrintWriter(writer));
			error = writer.toString();

			// Cuts the trace at the first frame naming ExportJob, keeping the message and the
			// deeper frames, so the same failure yields the same key whatever called the job.
			int contextEnd = error.indexOf(ExportJob.class.getName());
			if (contextEnd > 0) {
				error = error.substring(0, contextEnd);
			}
		}

		// Set.add returns false for text already seen, which keeps a repeated failure out of the
		// log.
		if (loggedExceptions.add(error)) {
			LogHelper.create(this).log().log(errorStatus);
		}
	}

	@Override
	public boolean belongsTo(Object family) {
		if (family == bundle) {
			return true;
		}
		return false;
	}
}
