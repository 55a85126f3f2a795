/*
 * Settings action that asks the launcher to check for updates now; it ignores its parameters and
 * returns null.
 */
package de.ixveza.eclipse.launcher.pages.handler.settingsPage;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.pages.handler.SimpleActionHandler;

public class CheckForUpdatesHandler extends SimpleActionHandler {

	@Override
	public Object action(final Launcher launcher, final String id, final String... parameters) throws Exception {
		launcher.checkForUpdateNow();
		return null;
	}

}
