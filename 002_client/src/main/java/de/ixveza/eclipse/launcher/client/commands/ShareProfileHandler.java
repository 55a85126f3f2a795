/*
 * Shares the resolved profile only once its exported setup file exists, and gives up quietly if
 * the file cannot be obtained. The share runs in a user job. The sharing method comes from a
 * command parameter, and the id returned by the share becomes the client's profile id.
 */
package de.ixveza.eclipse.launcher.client.commands;

import de.ixveza.eclipse.launcher.client.LauncherClientHttpBridge;
import de.ixveza.eclipse.launcher.client.LauncherClientPlugin;
import de.ixveza.eclipse.launcher.sharing.SharingMethod;

import java.io.IOException;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.graphics.Point;

public class ShareProfileHandler extends AbstractLauncherActionHandler
{
	/**
	 * Identifies the command parameter whose value must name a SharingMethod constant.
	 */
	public static final String SHARING_METHOD_PARAMETER = "de.ixveza.eclipse.launcher.client.shareProfileCommand.parameter.sharingMethod";

	@Override
	protected Object execute(final ExecutionEvent event, final String profileId) throws ExecutionException
	{
		if (waitForSetupFile(profileId, event) == null)
		{
			return null;
		}
		performJob(event, "Share Profile", profileId);
		return null;
	}

	@Override
	protected void performLauncherAction(final LauncherClientHttpBridge httpClient, final String profileId, final ExecutionEvent event) throws IOException
	{
		final String sharingMethodParameter = event.getParameter(SHARING_METHOD_PARAMETER);
		// valueOf throws when the parameter is missing or names no constant, and performJob turns
		// that into an error status.
		final SharingMethod destination = SharingMethod.valueOf(sharingMethodParameter);
		final Point popupLocation = this.getPopupLocation(event);

		final String sharedId = httpClient.clientShareProfile(popupLocation.x, popupLocation.y, profileId, destination);

		// The client's profile id is replaced by the id returned from sharing.
		LauncherClientPlugin.getDefaultClient().setProfileId(sharedId);
	}
}
