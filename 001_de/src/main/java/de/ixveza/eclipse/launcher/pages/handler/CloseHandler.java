/*
 * Closes the launcher for any action and returns true.
 */
package de.ixveza.eclipse.launcher.pages.handler;

import de.ixveza.eclipse.launcher.Launcher;

/**
 * Close handler - closes launcher.
 */
public class CloseHandler extends SimpleActionHandler {
	@Override
	public Object action(Launcher launcher, String id, String... args) {
		launcher.close();
		return true;
	}
}
