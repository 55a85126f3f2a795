/*
 * Activates the tab named by the first parameter and returns null; unlike activateTab, it makes no
 * page calls.
 */
package de.ixveza.eclipse.launcher.pages.handler.startPage.tabs;

import de.ixveza.eclipse.launcher.model.Model;
import de.ixveza.eclipse.launcher.model.ProfilesTab;
import de.ixveza.eclipse.launcher.pages.StartPage;

public class ActivateTabHandler extends AbstractTabHandler {

	@Override
	protected Object action(StartPage page, Model model, ProfilesTab tab, String... parameters) {
		tab.activate();
		return null;
	}
}
