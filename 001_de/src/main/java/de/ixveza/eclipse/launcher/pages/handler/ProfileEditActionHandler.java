/*
 * Opens the create/edit/install page in edit mode for the profile that the parent class resolved.
 * The profile and the mode are set before activate, so the page opens with both in place.
 */
package de.ixveza.eclipse.launcher.pages.handler;

import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.pages.CreateEditInstallPage;
import de.ixveza.eclipse.launcher.pages.Page;

public class ProfileEditActionHandler<P extends Page<?>> extends ProfileActionHandler<P> {

    private boolean settingsMode = false;

    @Override
    protected Object action(Profile profile, P page, String id, String... parameters) throws Exception {
        CreateEditInstallPage createEditInstallPage = page.getLauncher().getPage(CreateEditInstallPage.class);
        // A null profile returns true without changing the page.
        if (profile != null) {
            createEditInstallPage.setSelectedProfile(profile);
            createEditInstallPage.setCurrentMode(CreateEditInstallPage.Mode.EDIT);
            return createEditInstallPage.activate();
        } else {
            return true;
        }
    }

    public boolean isSettingsMode() {
        return settingsMode;
    }

    public void setSettingsMode(boolean settingsMode) {
        this.settingsMode = settingsMode;
    }
}
