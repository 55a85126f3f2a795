/*
 * Opens the profile editor for the resolved profile at the popup location, in a user job. If the
 * edit call fails with FileNotFoundException, it logs a warning and shows the launcher at the same
 * point.
 */
package de.ixveza.eclipse.launcher.client.commands;

import de.ixveza.eclipse.launcher.client.LauncherClientHttpBridge;
import de.ixveza.eclipse.launcher.utils.LogManager;

import java.io.FileNotFoundException;
import java.util.logging.Level;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.graphics.Point;

public class EditProfileHandler extends AbstractLauncherActionHandler
{

	@Override
	protected Object execute(final ExecutionEvent event, final String profileId) throws ExecutionException
	{
		this.performJob(event, "Edit Profile", profileId);
		return null;
	}

	@Override
	protected void performLauncherAction(final LauncherClientHttpBridge httpClient, final String profileId, final ExecutionEvent event) throws Exception
	{
		final Point popupLocation = this.getPopupLocation(event);
		try
		{
			// Only FileNotFoundException triggers the fallback; any other exception reaches
			// performJob and becomes an error status.
			httpClient.clientEditProfile(popupLocation.x, popupLocation.y, profileId);
		}
		catch (FileNotFoundException e)
		{
			LogManager.get().log(Level.WARNING, "The Profile is not yet ready", new Object[] { e });
			httpClient.showClient(popupLocation.x, popupLocation.y, profileId);
		}
	}
}
