/*
 * Passes a page action to the launcher's move management, either starting or ending a move
 * depending on the flag fixed at construction. If no move management is present, it logs a warning
 * and does nothing.
 */
package de.ixveza.eclipse.launcher.pages.handler.confirmationPage;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.behavior.LauncherMoveManagement;
import de.ixveza.eclipse.launcher.pages.handler.SimpleActionHandler;

import java.util.logging.Level;

public class LauncherMoveHandler extends SimpleActionHandler {

	private boolean begin;

	public LauncherMoveHandler(boolean begin) {
		this.begin = begin;
	}

	@Override
	public Object action(Launcher launcher, String id, String... parameters) throws Exception {
		LauncherMoveManagement lmm = launcher.getLauncherMoveManagement();
		// The move management may be missing, so the action checks it first instead of failing.
		if (lmm != null) {
			if (begin) {
				lmm.beginLauncherMove();
			} else {
				lmm.endLauncherMove();
			}
		} else {
			launcher
					.log(Level.WARNING,
							"Cannot perform launcher move operation, since the Launcher's MoveManagement seems not to be initialized!");
		}
		return null;
	}

}
