/*
 * Creates a new tab, placed next to the optional tab whose id is the first parameter, then
 * activates it and has the page show and reveal it.
 */
package de.ixveza.eclipse.launcher.pages.handler.startPage.tabs;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.model.Model;
import de.ixveza.eclipse.launcher.model.ProfilesTab;
import de.ixveza.eclipse.launcher.pages.StartPage;
import de.ixveza.eclipse.launcher.pages.handler.ActionHandler;

public class AddTabHandler implements ActionHandler<StartPage> {

	@Override
	public Object action(StartPage page, String id, String... parameters) throws Exception {
		Launcher launcher = page.getLauncher();
		Model model = launcher.getModel();
		// With no parameters, null is passed to createTab; a non-numeric id throws
		// NumberFormatException.
		Integer idOfTabToTheLeft = parameters.length > 0 ? Integer.valueOf(Integer.parseInt(parameters[0])) : null;
		ProfilesTab tabToTheLeft = (idOfTabToTheLeft == null) ? null : model.getTabById(idOfTabToTheLeft);
		ProfilesTab tab = model.createTab(tabToTheLeft);
		tab.activate();
		page.ensureTabIsVisible(tab, true);
		page.revealTab(tab, true);
		return null;
	}
}
