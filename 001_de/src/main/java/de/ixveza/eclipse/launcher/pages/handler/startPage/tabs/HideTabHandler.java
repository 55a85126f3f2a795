package de.ixveza.eclipse.launcher.pages.handler.startPage.tabs;

import de.ixveza.eclipse.launcher.model.Model;
import de.ixveza.eclipse.launcher.model.ProfilesTab;
import de.ixveza.eclipse.launcher.pages.StartPage;

public class HideTabHandler extends AbstractTabHandler {

	@Override
	protected Object action(StartPage page, Model model, ProfilesTab tab, String... parameters) {
		tab.setHidden(true);
		/*
		 * We hide the tab and activate the neighbouring tab if the tab to hide
		 * was active.
		 */
		if (tab.isActive()) {
			// The tab is already hidden at this point. The right neighbour is preferred, then the
			// left; activateTab falls back to the first visible tab.
			ProfilesTab toActivate = model.getRightVisibleNeighbour(tab);
			if (toActivate == null) {
				toActivate = model.getLeftVisibleNeighbour(tab);
			}
			activateTab(page, model, toActivate);
		}
		/*
		 * unhide tabs are visible now; this part of the GUI has to be updated
		 */
		page.configureUnhideTabVisibility(model);
		return null;
	}

}
