/*
 * Action handler for connecting to a hub: action does nothing and returns null, and setTab only
 * stores the profiles tab passed on by ConnectToHubPage.
 */
package de.ixveza.eclipse.launcher.pages;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.model.ProfilesTab;
import de.ixveza.eclipse.launcher.pages.handler.SimpleActionHandler;

public class ConnectToHubHandler extends SimpleActionHandler {

	private ProfilesTab tab;

	public ConnectToHubHandler() {
		super();
	}

	@Override
	public Object action(Launcher launcher, String id, String... parameters) throws Exception {
		return null;
	}

	public void setTab(ProfilesTab tab) {
		this.tab = tab;
		
	}
}
