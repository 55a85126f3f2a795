/*
 * Activates a page chosen by the simple class name in the first parameter. It checks the name's
 * form, that the class exists in DebugPage's package, and that it is a Page. Each failure throws
 * IllegalArgumentException.
 */
package de.ixveza.eclipse.launcher.pages.handler.debugPage;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.pages.DebugPage;
import de.ixveza.eclipse.launcher.pages.Page;
import de.ixveza.eclipse.launcher.pages.handler.SimpleActionHandler;

public class DebugPageHandler extends SimpleActionHandler {
    @Override
    public Object action(Launcher launcher, String id, String... parameters) {
        String parameter = (parameters.length > 0) ? parameters[0] : null;
        // The pattern allows only letters and digits after a leading capital. A dot cannot appear,
        // so the name cannot point outside that package.
        if (parameter == null || !parameter.matches("[A-Z][A-Za-z0-9]*")) {
            throw new IllegalArgumentException("Invalid page simple name: " + parameter);
        }
        Class<?> cls;
        try {
            // Looks the name up in DebugPage's package, e.g. "SettingsPage" becomes
            // de.ixveza.eclipse.launcher.pages.SettingsPage.
            cls = Class.forName(DebugPage.class.getName().replace("DebugPage", parameter));
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Unknown page simple name: " + parameter);
        }
        if (Page.class.isAssignableFrom(cls)) {
            Page<?> page = launcher.getPage((Class) cls);
            return page.activate();
        } else {
            throw new IllegalArgumentException("Not a page simple name: " + parameter);
        }
    }
}
