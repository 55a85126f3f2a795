/*
 * Opens the settings page with the page open at that moment recorded as its next page. The next
 * page is set before activate is called.
 */
package de.ixveza.eclipse.launcher.pages.handler.confirmationPage;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.pages.SettingsPage;
import de.ixveza.eclipse.launcher.pages.handler.SimpleActionHandler;

public class SettingsHandler extends SimpleActionHandler {

    @Override
    public Object action(Launcher launcher, String id, String... parameters) throws Exception {
        SettingsPage settingsPage = launcher.getPage(SettingsPage.class);
        settingsPage.setNextPage(launcher.getCurrentPage());
        return settingsPage.activate();
    }
}
