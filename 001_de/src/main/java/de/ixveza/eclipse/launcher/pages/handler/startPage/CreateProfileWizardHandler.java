/*
 * Opens the create-profile page, first selecting the tab whose id is given as the first parameter,
 * if one is present. Active features are then fetched while the waiting cursor is shown.
 */
package de.ixveza.eclipse.launcher.pages.handler.startPage;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.model.ProfilesTab;
import de.ixveza.eclipse.launcher.pages.CreateProfilePage;
import de.ixveza.eclipse.launcher.pages.handler.SimpleActionHandler;

public class CreateProfileWizardHandler extends SimpleActionHandler {

	@Override
	public Object action(final Launcher launcher, final String id, final String... parameters) {
		CreateProfilePage createProfilePage = launcher.getPage(CreateProfilePage.class);
		if (parameters.length > 0) {
			// A value that is not a number throws NumberFormatException before the page is
			// changed.
			Integer tabId = Integer.parseInt(parameters[0]);
			ProfilesTab tab = launcher.getModel().getTabById(tabId);
			createProfilePage.setTab(tab);
		}
		launcher.waitingCursor();
		createProfilePage.fetchActiveFeaturesAtUiThread();
		launcher.defaultCursor();
		return createProfilePage.activate();
	}

}
