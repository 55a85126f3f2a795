/*
 * Resets all notifications through the launcher and returns null; the parameters are not read.
 */
package de.ixveza.eclipse.launcher.pages.handler;

import de.ixveza.eclipse.launcher.Launcher;

/**
 * Handler for resetting all notifications
 */
public class ResetAllNotificationsHandler extends SimpleActionHandler {

	@Override
	public Object action(Launcher launcher, String id, String... parameters) throws Exception {
		launcher.resetAllNotifications();
		return null;
	}

}
