/*
 * Activates the launcher's register page and returns whatever activate returns; the id and
 * parameters play no part.
 */
package de.ixveza.eclipse.launcher.pages.handler;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.pages.RegisterPage;

public class RegisterPageHandler extends SimpleActionHandler {
    @Override
    public Object action(Launcher launcher, String id, String... parameters) {
        return launcher.getPage(RegisterPage.class).activate();
    }
}
