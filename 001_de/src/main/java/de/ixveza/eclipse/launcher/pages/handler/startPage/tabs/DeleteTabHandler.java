package de.ixveza.eclipse.launcher.pages.handler.startPage.tabs;

import de.ixveza.eclipse.launcher.model.Model;
import de.ixveza.eclipse.launcher.model.ProfilesTab;
import de.ixveza.eclipse.launcher.pages.StartPage;

public class DeleteTabHandler extends AbstractTabHandler {

	@Override
	protected Object action(StartPage page, Model model, ProfilesTab tab, String... parameters) {
		// The neighbours are looked up before deletion, while the tab is still in the model; the
		// right neighbour wins over the left.
		ProfilesTab toActivate = model.getRightVisibleNeighbour(tab);
		if (toActivate == null) {
			toActivate = model.getLeftVisibleNeighbour(tab);
		}
		model.deleteTab(tab);
		/*
		 * We delete the tab and activate the neighbouring tab if the deleted
		 * tab was active.
		 */
		if (tab.isActive()) {
			activateTab(page, model, toActivate);
		}
		return null;
	}
}
