/*
 * Opens the proxy settings page with the page open at that moment recorded as its next page. The
 * next page is set before activate is called.
 */
package de.ixveza.eclipse.launcher.pages.handler.confirmationPage;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.pages.ProxySettingsPage;
import de.ixveza.eclipse.launcher.pages.handler.SimpleActionHandler;

public class ProxySettingsHandler extends SimpleActionHandler {

    @Override
    public Object action(Launcher launcher, String id, String... parameters) throws Exception {
        ProxySettingsPage settingsPage = launcher.getPage(ProxySettingsPage.class);
        settingsPage.setNextPage(launcher.getCurrentPage());
        return settingsPage.activate();
    }
}
