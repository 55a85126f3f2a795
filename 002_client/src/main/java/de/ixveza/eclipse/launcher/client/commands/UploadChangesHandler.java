/*
 * Handles the command by scheduling a background job that fetches the profile id and asks the
 * launcher HTTP bridge to upload that profile's changes. The bridge is looked up on the calling
 * thread before the job starts, and the job logs either success or the exception.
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

public class UploadChangesHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

		LauncherClientHttpBridge httpClient = LauncherClientPlugin.getDefaultClient().getHttpClient();

		new Job("Upload Profile Changes") {

			@SuppressWarnings("restriction")
			@Override
			protected IStatus run(IProgressMonitor monitor) {

				// Initialised before the try so the variable is defined even when getProfileId
				// throws.
				String profileId = "";
				try {
					profileId = LauncherClientPlugin.getProfileId(true);
					httpClient.clientUploadChanges(profileId);
					LauncherClientPlugin.logger().info("Successfully uploaded profile changes");
				} catch (Exception ex) {
					LauncherClientPlugin.logger().error("Unable to upload profile changes: {0}", ex);
				}

				// OK is returned in both branches, so a failed upload shows up only as the error
				// log entry above.
				return Status.OK_STATUS;
			}
		}.schedule();

		// Returns at once while the upload continues asynchronously in the scheduled job.
		return null;
	}

}
