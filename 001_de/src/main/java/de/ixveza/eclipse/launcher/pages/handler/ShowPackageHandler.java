package de.ixveza.eclipse.launcher.pages.handler;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.pages.StartPage;

/**
 * Handler to switch from e.g. messages page back to the packages page
 */
public class ShowPackageHandler extends SimpleActionHandler {

	@Override
	public Object action(Launcher launcher, String id, String... parameters) throws Exception {
		// Outside the start page, the first tab is selected before activating it; on the start
		// page, its own script shows the packages tab.
		if (!(launcher.getCurrentPage() instanceof StartPage)) {
			launcher.switchTabs(1);
			launcher.getPage(StartPage.class).activate();
		} else {
			launcher.getCurrentPage().executeScript("showPackagesTabFromSideMenu()");
		}
		return null;
	}

}
