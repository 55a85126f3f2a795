/*
 * JavaFX Task that hands one profile to the launcher's upload on whatever thread runs it, then
 * returns null. The shorter constructors default to showing the confirmation page and not opening
 * a browser.
 */
package de.ixveza.eclipse.launcher.tasks;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.model.Profile;

import javafx.concurrent.Task;

public class UploadProfileTask extends Task<Void>{
    private Launcher launcher;
    private Profile profile;
    private boolean showUploadConfirmationPage;
    private boolean showInBrowser;

    public UploadProfileTask(Launcher launcher, Profile profile) {
        this(launcher, profile, true);
    }
    
    public UploadProfileTask(Launcher launcher, Profile profile, boolean showUploadConfirmationPage) {
        this(launcher, profile, showUploadConfirmationPage, false);
    }
    
    public UploadProfileTask(Launcher launcher, Profile profile, boolean showUploadConfirmationPage, boolean showInBrowser) {
        this.launcher = launcher;
        this.profile = profile;
        this.showUploadConfirmationPage = showUploadConfirmationPage;
        this.showInBrowser = showInBrowser;
    }
    
    /**
     * Exceptions from upload propagate, so the Task ends in the failed state.
     */
    @Override
    protected Void call() throws Exception {
        launcher.upload(profile, showUploadConfirmationPage, showInBrowser);
        return null;
    }
}
