/*
 * Runs the profile export on demand and is enabled only in debug mode. It schedules the plugin's
 * shared export job or, when the plugin has none, a new job.
 */
package de.ixveza.eclipse.launcher.client.commands;

import de.ixveza.eclipse.launcher.client.LauncherClientPlugin;
import de.ixveza.eclipse.launcher.client.export.ExportJob;
import de.ixveza.eclipse.launcher.oomph.util.DebugHelper;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class ExportProfileHandler extends AbstractHandler
{
	@Override
	public Object execute(final ExecutionEvent event) throws ExecutionException
	{
		ExportJob exportJob = LauncherClientPlugin.getDefault().getExportJob();
		if (exportJob == null)
		{
			exportJob = new ExportJob();
			// Only the new job gets setReschedule(false); the shared job is scheduled with its
			// setting left unchanged.
			exportJob.setReschedule(false);
		}

		exportJob.schedule();

		return null;
	}

	@Override
	public boolean isEnabled()
	{
		return DebugHelper.get(this).isDebug();
	}
}
