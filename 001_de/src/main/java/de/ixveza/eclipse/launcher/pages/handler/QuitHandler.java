/*
 * Asks the launcher to quit and returns true; the id and parameters play no part.
 */
package de.ixveza.eclipse.launcher.pages.handler;

import de.ixveza.eclipse.launcher.Launcher;

public class QuitHandler extends SimpleActionHandler {
    @Override
    public Object action(Launcher launcher, String id, String... parameters) {
        launcher.quit();
        return true;
    }
}
