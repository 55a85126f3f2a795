/*
 * Resolves the active launcher profile before running a launcher command, then hands it to a
 * subclass. execute blocks the UI with a busy cursor while a background system job waits for the
 * launcher client and reads the profile id; if no id comes back, the command ends quietly.
 * Subclasses implement the two-argument execute and may call performJob, which runs
 * performLauncherAction in a user job with the plugin's shared HTTP bridge. Any subclass that uses
 * performJob must override performLauncherAction. getPopupLocation computes a screen point on the
 * UI thread, and waitForSetupFile starts the export job and polls until the exported setup file
 * exists.
 */
package de.ixveza.eclipse.launcher.client.commands;

import de.ixveza.eclipse.launcher.client.LauncherClientHttpBridge;
import de.ixveza.eclipse.launcher.client.LauncherClientPlugin;
import de.ixveza.eclipse.launcher.client.export.ExportJob;
import de.ixveza.eclipse.launcher.communication.LauncherHttpClient;
import de.ixveza.eclipse.launcher.oomph.core.launcher.LauncherHttpBridge;
import de.ixveza.eclipse.launcher.oomph.util.LogHelper;
import de.ixveza.eclipse.launcher.oomph.util.PlatformCompatibility;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.progress.IProgressService;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public abstract class AbstractLauncherActionHandler extends AbstractHandler
{
	@Override
	public Object execute(final ExecutionEvent event) throws ExecutionException
	{
		// waitForProfile returns null when the launcher is unavailable, the wait fails or the user
		// cancels; it has already logged or ignored the cause, so the command returns without an
		// ExecutionException.
		final String profileId = waitForProfile(event);
		if (profileId == null)
		{
			return null;
		}

		return execute(event, profileId);
	}

	/**
	 * Receives only a non-null profile id, because the public execute filters out null.
	 */
	protected abstract Object execute(final ExecutionEvent event, String profileId) throws ExecutionException;

	/**
	 * Schedules the performLauncherAction() method as a job for the workbench.
	 * 
	 * @param event
	 *            The event that triggered this job.
	 * @param name
	 *            The name of the job to be posted.
	 * @param profileId
	 *            The id of the profile to show the client for.
	 */
	protected void performJob(final ExecutionEvent event, final String name, final String profileId)
	{
		// The job body catches every exception from performLauncherAction and turns it into an
		// error status through the plugin logger, so failures are reported by the job framework
		// and never reach the command caller.
		final Job job = new Job(name)
		{
			@Override
			protected IStatus run(IProgressMonitor monitor)
			{
				// The bridge is fetched when the job runs, not when it is scheduled.
				final LauncherClientHttpBridge httpClient = LauncherClientPlugin.getDefaultClient().getHttpClient();
				try
				{
					performLauncherAction(httpClient, profileId, event);
				}
				catch (Exception ex)
				{
					return LauncherClientPlugin.logger().create().error("Error executing {0}: {1}", name, ex);
				}

				return Status.OK_STATUS;
			};
		};
		// As a user job with INTERACTIVE priority, it is shown to the user and scheduled ahead of
		// lower-priority background jobs.
		job.setUser(true);
		job.setSystem(false);
		job.setPriority(Job.INTERACTIVE);
		job.schedule();
	}

	/**
	 * Performs the actual event by invoking the appropriate component of the given {@link LauncherClientHttpBridge}.
	 * 
	 * @param httpClient
	 *            The {@link LauncherClientHttpBridge} to use.
	 * @param profileId
	 *            The id of the profile to show the client for.
	 * @param event
	 *            The event to act upon.
	 * @throws Exception
	 *             if something goes wrong
	 */
	protected void performLauncherAction(final LauncherClientHttpBridge httpClient, final String profileId, final ExecutionEvent event) throws Exception
	{
		// The base version always throws, so a subclass that calls performJob without overriding
		// this ends every job with an error status.
		throw new UnsupportedOperationException("Please override this method");
	}

	/**
	 * Calculates the intended location of a client based on the event that triggered the command.
	 * 
	 * @param event
	 *            The event to retrieve location information from.
	 * @return The point to display the client at.
	 */
	protected Point getPopupLocation(final ExecutionEvent event)
	{
		// The one-element array lets the anonymous Runnable pass its result out; syncExec blocks
		// until run finishes on the UI thread, so location[0] is set before it is returned, even
		// when the caller is a job thread.
		final Point[] location = new Point[1];
		Display.getDefault().syncExec(new Runnable()
		{
			public void run()
			{
				final Rectangle triggerBounds = CommandUtil.getTriggerBounds(event);
				if (triggerBounds != null)
				{
					// The chosen point is the horizontal centre of the trigger at its top edge;
					// for bounds x=100, width=40, y=20 the point is (120, 20).
					location[0] = new Point(triggerBounds.x + triggerBounds.width / 2, triggerBounds.y);
				}
				else
				{
					Point genericLocation = null;
					try
					{
						// With no active editor this chain throws, and the catch below falls back
						// to (0, 0) after logging a warning.
						final Shell sourceShell = HandlerUtil.getActiveEditor(event).getSite().getShell();
						final Rectangle shellBounds = sourceShell.getShell().getBounds();
						genericLocation = new Point(shellBounds.x + shellBounds.width / 2, shellBounds.y);
					}
					catch (Exception e)
					{
						LauncherClientPlugin.logger().warning("Failed to calculate proper location for launcher", e);
						genericLocation = new Point(0, 0);
					}

					location[0] = genericLocation;
				}
			}
		});

		return location[0];
	}

	private IProgressService getExecutionService(final ExecutionEvent event)
	{
		return (IProgressService) PlatformCompatibility.getService(PlatformUI.getWorkbench(), IProgressService.class);
	}

	protected String waitForProfile(final ExecutionEvent event)
	{
		final IProgressService service = getExecutionService(event);
		final String[] profileId = new String[1];

		try
		{
			// busyCursorWhile runs the runnable off the UI thread and shows a busy cursor,
			// switching to a progress dialog if the wait lasts; cancelling there cancels the
			// monitor used by the join below.
			service.busyCursorWhile(new IRunnableWithProgress()
			{
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
				{
					monitor.beginTask(Messages.AbstractLauncherActionHandler_WaitingForLauncher, IProgressMonitor.UNKNOWN);

					// Wait (blocking the current thread) until the launcher has been initialized.
					final IStatus[] jobStatus = new IStatus[1];
					// The wait runs in its own system job so that it can be joined against the
					// progress monitor and cancelled; the job reports its outcome through
					// jobStatus instead of its return value.
					final Job waitJob = new Job("Waiting for Launcher")
					{
						// belongsTo matches this bundle, so job-manager calls that take the bundle
						// as a family also cover this wait job.
						final Bundle bundle = FrameworkUtil.getBundle(getClass());

						@Override
						protected IStatus run(IProgressMonitor monitor)
						{
							monitor.beginTask(Messages.AbstractLauncherActionHandler_WaitingForLauncher, IProgressMonitor.UNKNOWN);
							final LauncherHttpBridge httpClient = LauncherClientPlugin.getDefaultClient().getHttpClient();
							try
							{
								// A NotAvailableException from either call stores an error status
								// in place of a profile id.
								httpClient.client(true);
								profileId[0] = LauncherClientPlugin.getProfileId(true);
								jobStatus[0] = Status.OK_STATUS;
							}
							catch (LauncherHttpClient.NotAvailableException e)
							{
								jobStatus[0] = LogHelper.create(this).create().error(Messages.AbstractLauncherActionHandler_LauncherNotAvailable, e);
							}

							// The job always returns OK, so the job framework itself reports
							// nothing; the runnable decides from jobStatus.
							return Status.OK_STATUS;
						}

						@Override
						public boolean belongsTo(Object family)
						{
							if (family == bundle)
							{
								return true;
							}

							return false;
						}
					};

					waitJob.setSystem(true);
					waitJob.setUser(false);
					waitJob.setPriority(Job.INTERACTIVE);
					waitJob.schedule();
					try
					{
						// A timeout of 0 waits with no limit; cancelling the monitor raises
						// OperationCanceledException, which cancels the job and becomes an
						// InterruptedException that the outer catch ignores, giving a null profile
						// id.
						waitJob.join(0, monitor);
					}
					catch (OperationCanceledException ex)
					{
						waitJob.cancel();
						InterruptedException iex = new InterruptedException(ex.getMessage());
						iex.initCause(ex);
						throw iex;
					}

					// jobStatus stays null if the job never finished its try block, for example
					// when it threw something other than NotAvailableException; -1 then falls into
					// the default branch.
					final int status = (jobStatus[0] == null) ? -1 : jobStatus[0].getSeverity();
					switch (status)
					{
						// These severities count as success; profileId[0] was stored before the
						// status was set.
						case IStatus.OK:
						case IStatus.INFO:
						case IStatus.WARNING:
							{
								break;
							}
						// Wrapped in InvocationTargetException, this is logged by the catch below
						// and the method returns null.
						case IStatus.ERROR:
							{
								throw new InvocationTargetException(new CoreException(jobStatus[0]), "Waiting for Launcher resulted in an error");
							}
						// A cancelled status ends like a user cancel: silently, with a null
						// result.
						case IStatus.CANCEL:
							{
								throw new InterruptedException();
							}
						default:
							{
								throw new InvocationTargetException(jobStatus[0] == null ? new NullPointerException() : new CoreException(jobStatus[0]), "Waiting for Launcher ended with an undefined state");
							}
					}
				}
			});
		}
		catch (InvocationTargetException e)
		{
			LauncherClientPlugin.logger().error("Unable to get launcher: {0}", e);
		}
		catch (InterruptedException e)
		{
			// Ignore
		}

		// Holds whatever the wait job stored, so it is null unless getProfileId returned a value.
		return profileId[0];
	}

	protected File waitForSetupFile(final String profileId, final ExecutionEvent event)
	{
		final File exportedSetupFile = LauncherClientPlugin.getDefaultClient().getExportedSetupFile(profileId);
		// An existing exported file is returned at once, without starting the export or showing
		// progress.
		if (exportedSetupFile.exists())
		{
			return exportedSetupFile;
		}

		final IProgressService service = getExecutionService(event);

		// Kick off the export job if it exists and wait for the setup file to appear
		final ExportJob exportJob = LauncherClientPlugin.getDefault().getExportJob();
		// -1 only marks that there is no export job; the priority is restored only when a job
		// exists.
		int exportJobPriority = -1;
		if (exportJob != null)
		{
			exportJobPriority = exportJob.getPriority();
			// Priority is raised only for the duration of this wait; the finally block restores
			// the old value whether the wait succeeds, fails or is cancelled.
			exportJob.setPriority(Job.INTERACTIVE);
			exportJob.schedule();
		}

		final boolean[] success = new boolean[1];
		try
		{
			service.busyCursorWhile(new IRunnableWithProgress()
			{
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
				{
					success[0] = waitForSetupFile(exportedSetupFile, monitor);
				}
			});
		}
		catch (InvocationTargetException e)
		{
			LauncherClientPlugin.logger().error("Error while waiting for setup file creation: {0}", e);
			return null;
		}
		catch (InterruptedException e)
		{
			return null;
		}
		finally
		{
			if (exportJob != null)
			{
				exportJob.setPriority(exportJobPriority);
			}
		}

		// success is false when the user cancelled or the polling thread was interrupted before
		// the file appeared.
		return success[0] ? exportedSetupFile : null;
	}

	private boolean waitForSetupFile(final File exportedSetupFile, IProgressMonitor monitor)
	{
		// The total work is unknown, so each loop reports 5 ticks and then rescales the rest back
		// to 100; each pass uses 5% of the bar that remains, so it keeps moving but never fills.
		final SubMonitor awaitFileMonitor = SubMonitor.convert(monitor, 100);
		while (!awaitFileMonitor.isCanceled() && !exportedSetupFile.exists())
		{
			try
			{
				// Polls every 250 ms with no timeout; only cancelling, interruption or the file
				// appearing ends the loop.
				Thread.sleep(250);
			}
			catch (InterruptedException e)
			{
				// Interruption stops polling, and the result then depends only on whether the file
				// exists.
				break;
			}
			awaitFileMonitor.worked(5);
			awaitFileMonitor.setWorkRemaining(100);
		}
		// The file is checked again so that one that appeared during cancellation still counts as
		// success.
		return exportedSetupFile.exists();
	}

}
