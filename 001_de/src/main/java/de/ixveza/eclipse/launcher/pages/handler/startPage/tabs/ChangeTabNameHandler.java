/*
 * Sets the tab's name to the second action parameter, which arrives here first once the tab id is
 * dropped.
 */
package de.ixveza.eclipse.launcher.pages.handler.startPage.tabs;

import de.ixveza.eclipse.launcher.model.Model;
import de.ixveza.eclipse.launcher.model.ProfilesTab;
import de.ixveza.eclipse.launcher.pages.StartPage;

public class ChangeTabNameHandler extends AbstractTabHandler {

	@Override
	protected Object action(StartPage page, Model model, ProfilesTab tab, String... parameters) {
		String name = parameters[0];
		tab.setName(name);
		return null;
	}
}
