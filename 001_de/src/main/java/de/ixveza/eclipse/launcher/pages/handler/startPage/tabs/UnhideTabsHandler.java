package de.ixveza.eclipse.launcher.pages.handler.startPage.tabs;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.model.Model;
import de.ixveza.eclipse.launcher.model.ProfilesTab;
import de.ixveza.eclipse.launcher.pages.StartPage;
import de.ixveza.eclipse.launcher.pages.handler.ActionHandler;

import java.util.List;
import java.util.Optional;
import java.util.logging.Level;

/*
 * Makes visible the passed tabs. If no params are passed, 
 * all the tabs are visible again.
 */
public class UnhideTabsHandler implements ActionHandler<StartPage> {

	@Override
	public Object action(StartPage page, String id, String... parameters) throws Exception {
		Launcher launcher = page.getLauncher();
		Model model = launcher.getModel();
		// Zero parameters, or two or more, unhide every tab; only exactly one parameter targets a
		// single tab.
		if (parameters.length != 1) {
			// just unhide all tabs
			for (ProfilesTab profilesTab : model.getTabs()) {
				profilesTab.setHidden(false);
			}
		} else {
			/*
			 * the given param was expected to be a correct int value i.e. an id
			 * of an existing tab
			 */
			try {
				// A non-numeric value is only logged; the page is still refreshed below.
				int tabNo = Integer.valueOf(parameters[0]);
				List<ProfilesTab> tabs = model.getTabs();
				// otherwise we will not find the tab. And this is not an error
				if (tabNo > 0) {
					// Matches on the tab id; if no tab has that id, nothing changes.
					Optional<ProfilesTab> profilesTabOpt = tabs.stream().filter(t -> t.getId().intValue() == tabNo).findFirst();
					if (profilesTabOpt.isPresent()) {
						profilesTabOpt.get().setHidden(false);
					}
				}
			} catch (NumberFormatException e) {
				launcher.log(Level.SEVERE, "The passed paramater was expected to be of the type Integer, but it was not.", e);
			}
		}
		page.refresh();
		// Runs in every branch, after the page refresh.
		page.executeScript("getArrowNavigator().refresh();");
		return null;
	}
}
