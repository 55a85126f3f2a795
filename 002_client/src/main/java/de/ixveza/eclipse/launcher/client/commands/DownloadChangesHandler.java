/*
 * Downloads the current profile's changes in a background job through the shared HTTP bridge,
 * without first waiting for the launcher as AbstractLauncherActionHandler does.
 */
package de.ixveza.eclipse.launcher.client.commands;

import de.ixveza.eclipse.launcher.client.LauncherClientHttpBridge;
import de.ixveza.eclipse.launcher.client.LauncherClientPlugin;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Handles the command associated with downloading profile changes.
 */
public class DownloadChangesHandler extends AbstractHandler
{
	@Override
	public Object execute(final ExecutionEvent event) throws ExecutionException
	{
		// The bridge is read on the calling thread when the command runs and captured by the job.
		final LauncherClientHttpBridge httpClient = LauncherClientPlugin.getDefaultClient().getHttpClient();

		final Job job = new Job("Download Profile Changes")
		{
			@Override
			protected IStatus run(IProgressMonitor monitor)
			{
				String profileId = "";
				try
				{
					// getProfileId runs inside the job, so an exception from it or from the
					// download is logged and ends the job the same way.
					profileId = LauncherClientPlugin.getProfileId(true);
					httpClient.clientDownloadChanges(profileId);

					LauncherClientPlugin.logger().info("Successfully downloaded profile changes");
				}
				catch (Exception ex)
				{
					LauncherClientPlugin.logger().error("Unable to download profile changes: {0}", ex);
				}

				// The job always returns OK, so failures show only in the log and are never
				// reported as an error status.
				return Status.OK_STATUS;
			}
		};

		job.schedule();

		return null;
	}
}
