package de.ixveza.eclipse.launcher.behavior;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.model.ProfilesTab;
import de.ixveza.eclipse.launcher.pages.CreateEditInstallPage;
import de.ixveza.eclipse.launcher.utils.MessageType;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;

import javafx.concurrent.Task;

/**
 * This class contains page dispatching / entrance logic and navigational
 * behaviour of the launcher
 */
public class PageNavigationManagement {

    private Launcher launcher;

    public PageNavigationManagement(Launcher launcher) {
        this.launcher = launcher;
    }

    /**
     * Returns true once the profile is parsed and the install page is activated. Returns false
     * after logging and showing the drop error for ClassNotFoundException or IOException; other
     * exceptions propagate out of the task.
     */
    public FutureTask<Boolean> importProfile(File exportedProfileSetup, final ProfilesTab targetTab) {
        return launcher.start(new Task<Boolean>() {
            @Override
            protected Boolean call() throws Exception {
                try {
                    ProfileManagement.ProfileImportData profileImportData = launcher.getProfileManagement()
                            .importProfile(exportedProfileSetup);

                    // Profile parsed successfully, now navigate to the install
                    // flow for this new profile
                    CreateEditInstallPage createEditInstallPage = launcher
                            .getPage(CreateEditInstallPage.class);
                    createEditInstallPage.setCurrentMode(CreateEditInstallPage.Mode.INSTALL);
                    createEditInstallPage.setTab(targetTab);
                    createEditInstallPage.resetSelectedProfile();
                    createEditInstallPage.setSelectedProfile(profileImportData.getProfile());
                    // Blocks until activation completes, so true means the page is actually shown.
                    createEditInstallPage.activate().get();

                    return true;

                } catch (ClassNotFoundException | IOException e) {
                    launcher.log(Level.INFO, "Could not import profile from file {0}.", e);

                    // show error message that import failed
                    // TODO: This message is true for all error types. Maybe
                    // display the above error messages?
                    launcher.showMessage(MessageType.INFO, "StartPage.DropNonProfile"); //$NON-NLS-1$
                    return false;
                }

            }
        }, false);
    }

}
