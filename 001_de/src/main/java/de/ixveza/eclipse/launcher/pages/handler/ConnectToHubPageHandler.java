package de.ixveza.eclipse.launcher.pages.handler;

import de.ixveza.eclipse.launcher.Launcher;

/**
 * This handler navigates the user to the "connect to Hub" page in the browser
 */
public class ConnectToHubPageHandler extends SimpleActionHandler {

	@Override
	public Object action(Launcher launcher, String id, String... parameters) {
		// Opens the help page with the request-own-server query appended to the web frontend base
		// URL.
		launcher.browse(launcher.getWebFrontendBaseUrl() + "/help?request-own-server");
		return null;

	}

}
