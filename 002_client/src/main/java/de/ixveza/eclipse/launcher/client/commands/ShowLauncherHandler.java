/*
 * Shows the launcher frame for the resolved profile at the popup location, from a user job
 * scheduled by performJob.
 */
package de.ixveza.eclipse.launcher.client.commands;

import de.ixveza.eclipse.launcher.client.LauncherClientHttpBridge;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.graphics.Point;

/**
 * Handles the command associated with displaying the launcher frame.
 */
public class ShowLauncherHandler extends AbstractLauncherActionHandler
{
	@Override
	protected Object execute(final ExecutionEvent event, final String profileId) throws ExecutionException
	{
		performJob(event, "Show Launcher", profileId);
		return null;
	}

	@Override
	protected void performLauncherAction(final LauncherClientHttpBridge httpClient, final String profileId, final ExecutionEvent event) throws Exception
	{
		// The point is the trigger's top centre, the active editor shell's top centre, or (0, 0)
		// if neither can be found.
		final Point popupLocation = getPopupLocation(event);
		httpClient.showClient(popupLocation.x, popupLocation.y, profileId);
	}
}
