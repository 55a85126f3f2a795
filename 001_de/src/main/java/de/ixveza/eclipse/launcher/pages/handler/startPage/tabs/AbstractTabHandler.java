/*
 * Turns a generic start-page action into one for a single tab. The first parameter is parsed as a
 * tab id, and the tab is looked up in the launcher's model. The subclass action then gets that tab
 * with the remaining parameters, and subclasses share activateTab for passing activation on.
 */
package de.ixveza.eclipse.launcher.pages.handler.startPage.tabs;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.model.Model;
import de.ixveza.eclipse.launcher.model.ProfilesTab;
import de.ixveza.eclipse.launcher.pages.StartPage;
import de.ixveza.eclipse.launcher.pages.handler.ActionHandler;

import java.util.Arrays;

/*
 * In many actions we need to extract a tab out of tab id passed as the
 * parameters
 * 
 */
public abstract class AbstractTabHandler implements ActionHandler<StartPage> {

	@Override
	public Object action(StartPage page, String id, String... parameters) throws Exception {
		Launcher launcher = page.getLauncher();
		Model model = launcher.getModel();
		Integer tabId = Integer.parseInt(parameters[0]);
		ProfilesTab tab = model.getTabById(tabId);
		// The tab id is dropped, so parameters ["3", "New name"] reach the subclass as ["New
		// name"].
		Object actionResult = action(page, model, tab, Arrays.copyOfRange(parameters, 1, parameters.length));
		return actionResult;
	}

	/**
	 * When there is no tab to activate, falls back to the page's first visible tab.
	 */
	protected void activateTab(StartPage page, Model model, ProfilesTab toActivate) {
		if (toActivate != null) {
			toActivate.activate();
			page.ensureTabIsVisible(toActivate, false);
			page.revealTab(toActivate, false);
		} else {
			page.activateFirstVisibleTab(model);
		}
	}

	protected abstract Object action(StartPage page, Model model, ProfilesTab tab, String... parameters);
}
