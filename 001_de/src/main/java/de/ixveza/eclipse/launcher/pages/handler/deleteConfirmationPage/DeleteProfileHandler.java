/*
 * Deletes a profile once the user confirms, reading the state of two checkboxes on the page
 * through script calls. If the uninstall box is ticked, it first refreshes and checks every
 * profile that shares the same Eclipse installation, and stops with a warning if any of them is
 * running or has a director in progress. Otherwise it uninstalls, then marks the sharing profiles
 * that were still installed as unable to launch. The start page is activated first, so both the
 * warning and the deletion happen from that view.
 */
package de.ixveza.eclipse.launcher.pages.handler.deleteConfirmationPage;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.Messages;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.model.Profile.CloseableLock;
import de.ixveza.eclipse.launcher.model.Profile.State;
import de.ixveza.eclipse.launcher.pages.DeleteConfirmationPage;
import de.ixveza.eclipse.launcher.pages.StartPage;
import de.ixveza.eclipse.launcher.pages.handler.ActionHandler;

import java.util.Collection;

/**
 * Handler for the delete profile action, which is displayed after confirmation
 */
public class DeleteProfileHandler implements ActionHandler<DeleteConfirmationPage> {
  @Override
  public Object action(final DeleteConfirmationPage page, final String id, final String... data) throws Exception {
    Launcher launcher = page.getLauncher();

    // The first data element carries the profile's HTML id; with no data the lookup is given null.
    String htmlId = (data.length > 0) ? data[0] : null;
    Profile profile = launcher.profileFromHtmlId(htmlId);

    Object uninstallChecked = launcher.executeScript("$('#referenced-box').prop('checked')");
    // Boolean.TRUE.equals counts a null or non-Boolean script result as unchecked, so a missing
    // checkbox means no uninstall.
    boolean uninstall = Boolean.TRUE.equals(uninstallChecked);
    Object deleteOnlineChecked = launcher.executeScript("$('#deleteOnline').prop('checked')");
    boolean deleteOnline = Boolean.TRUE.equals(deleteOnlineChecked);

    launcher.getPage(StartPage.class).activate();
    if (uninstall) {
      Collection<Profile> relatedProfiles = page.getProfilesWithSameEclipse(profile);
      for (Profile relatedProfile : relatedProfiles) {
        // The state is refreshed before the check so that a stale state cannot let the uninstall
        // go ahead while an instance is running.
        launcher.getEclipseClientSetup().refreshRunningState(relatedProfile);
        if (relatedProfile.getState() == State.RUNNING || relatedProfile.getState() == State.DIRECTOR_IN_PROGRESS) {
          launcher.showWarning(Messages.getString("DeleteConfirmationPage.CannotUninstallARunningEclipse"));
          return null;
        }
      }
      launcher.getSetup().uninstall(profile);
      for (Profile relatedProfile : relatedProfiles) {
        // Try-with-resources keeps the check and the state change under one lock and releases it
        // even if setState throws.
        try (CloseableLock lock = relatedProfile.lockState()) {
          if (relatedProfile.getState() == State.INSTALLED) {
            // These profiles are also uninstalled.
            lock.setState(State.INSTALLED_CANNOT_LAUNCH);
          }
        }
      }
    }
    // The online flag is passed through, and the launcher's result becomes the action's result.
    return launcher.delete(profile, deleteOnline);
  }
}
