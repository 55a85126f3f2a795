/*
 * Opens the create/edit/install page in install mode for the profile that ProfileActionHandler
 * supplies, then returns the page's activation result.
 */
package de.ixveza.eclipse.launcher.pages.handler;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.pages.CreateEditInstallPage;
import de.ixveza.eclipse.launcher.pages.Page;

public class InstallHandler extends ProfileActionHandler<Page<?>> {
	
	@Override
	protected Object action(Profile profile, Page<?> page, String id, String... args) {
		Launcher launcher = page.getLauncher();
		CreateEditInstallPage createEditInstallPage = launcher.getPage(CreateEditInstallPage.class);
		// The profile and mode are set on the page before activate is called.
		createEditInstallPage.setSelectedProfile(profile);
		createEditInstallPage.setCurrentMode(CreateEditInstallPage.Mode.INSTALL);
		return createEditInstallPage.activate();
	}
	
}
