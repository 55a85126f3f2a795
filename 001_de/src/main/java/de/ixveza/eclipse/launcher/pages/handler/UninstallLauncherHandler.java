/*
 * Shows the uninstall confirmation page after choosing where it leads next. It picks the empty
 * start page when ProfileUtils reports no profiles to show, and the normal start page otherwise.
 */
package de.ixveza.eclipse.launcher.pages.handler;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.pages.ConfirmUninstallPage;
import de.ixveza.eclipse.launcher.pages.StartPage;
import de.ixveza.eclipse.launcher.pages.StartPageEmpty;
import de.ixveza.eclipse.launcher.utils.ProfileUtils;

public class UninstallLauncherHandler extends SimpleActionHandler {
    @Override
    public Object action(Launcher launcher, String id, String... parameters) {
        ConfirmUninstallPage confirmUninstallPage = launcher.getPage(ConfirmUninstallPage.class);
        if (!ProfileUtils.hasProfilesToShow(launcher)) {
            // setNextPage is called before activate, so the choice is in place when the
            // confirmation page appears.
            confirmUninstallPage.setNextPage(launcher.getPage(StartPageEmpty.class));
        } else {
            confirmUninstallPage.setNextPage(launcher.getPage(StartPage.class));
        }
        return confirmUninstallPage.activate();
    }
}
