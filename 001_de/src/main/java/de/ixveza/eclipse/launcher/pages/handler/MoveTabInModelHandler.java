/*
 * Moves a tab in the model: parameters[0] is the new position and parameters[1] the tab id, both
 * parsed as integers and passed to moveTab with true.
 */
package de.ixveza.eclipse.launcher.pages.handler;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.model.Model;

public class MoveTabInModelHandler extends SimpleActionHandler {

	@Override
	public Object action(Launcher launcher, String id, String... parameters) {
		Integer newPosition = Integer.parseInt(parameters[0]);
		Integer tabId = Integer.parseInt(parameters[1]);
		Model model = launcher.getModel();
		model.moveTab(tabId, newPosition, true);
		return null;
	}

}
