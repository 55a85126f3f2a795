/*
 * Background JavaFX task that brings the profile model up to date. It first resynchronizes local
 * profile content from each profile's exported setup file. Then, only when online, it reads the
 * account's profiles, the upstreams of owned profiles, the default profiles and any remote
 * deletions. Each step has its own try/catch, so a failure in one does not stop the next.
 * Comparing the model's modification count before and after decides whether the start page
 * refreshes and whether deletion notices are shown. Offline, it shows a single offline warning and
 * stops after the local sync.
 */
package de.ixveza.eclipse.launcher.pages;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.LogManager;
import de.ixveza.eclipse.launcher.Message;
import de.ixveza.eclipse.launcher.Messages;
import de.ixveza.eclipse.launcher.behavior.ProfileManagement;
import de.ixveza.eclipse.launcher.communication.Communication;
import de.ixveza.eclipse.launcher.communication.NotFoundException;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.utils.Commons;
import de.ixveza.eclipse.launcher.utils.MessageType;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.util.Collections;
import java.util.Map;
import java.util.logging.Level;

import javafx.concurrent.Task;

public class UpdateProfilesTask extends Task<Void> {

	/**
	 * Static, so one offline warning is shared by every run of this task; each new warning closes
	 * the previous one, and only one stays open.
	 */
	private static Message currentOfflineMessage; 
    private Launcher launcher;
	private Page startPage;

	UpdateProfilesTask(Page startPage) {
        this.startPage = startPage;
        // The launcher is taken from the page once, at construction.
        launcher = startPage.getLauncher();
    }

    @Override
    protected Void call() throws Exception {
        try {
            for (Profile profile : launcher.getModel().getProfiles()) {
                try {
                    boolean exportedSetupFileChanged = profile.checkExportedSetupFile();
                    // A profile is skipped only when its setup file is unchanged and it already
                    // has a content description. An unchanged file with an empty description is
                    // still synchronized. A failure is logged per profile and the loop goes on.
                    if (!exportedSetupFileChanged && !Commons.isEmpty(profile.getContentDescription())) {
                        continue;
                    }
                    profile.synchronizeContentWithSetupFile(profile.getExportedSetupFile());
                } catch (Exception e) {
                    LogManager.get().log(Level.SEVERE, "Failed to synchronize profile content with exported setup file.", e);
                }
            }

            // Update only if connected
			if ((!launcher.isOnline())) {
            	if (currentOfflineMessage != null) {
            		currentOfflineMessage.close();
            		currentOfflineMessage = null;
            	}
            	currentOfflineMessage = launcher.showWarning("Launcher.MessageOffline");
                return null;
            }
			
            // Snapshot of the model's change counter; any profile the reads below add, change or
            // remove moves it away from this value.
            long modifiedBefore = launcher.getModel().getModificationCount();
            try {
                readProfilesForLoggedInAccount();
            } catch (Exception e) {
                Launcher.LOGGER.log(Level.SEVERE, "Failed to read profiles for the logged in account", e);
            }
            try {
                readProfilesWeAreFollowing();
            } catch (Exception e) {
                Launcher.LOGGER.log(Level.SEVERE, "Failed to read profiles we are following", e);
            }
            try {
                readDefaultPorfiles();
            } catch (Exception e) {
                Launcher.LOGGER.log(Level.SEVERE, "Failed to read profiles default profiles", e);
            }

            Map<ProfileManagement.ProfileResultType, ProfileManagement.ProfileResult> deletedProfilesResult = null;
            try {
                deletedProfilesResult = processDeletedProfiles();
            } catch (Exception e) {
                Launcher.LOGGER.log(Level.SEVERE, "Failed to process remote deleted profiles", e);
            }

            // Deletion notices are shown only inside this check, so they appear only when the
            // model counter moved; with processing disabled, the empty map yields no notices.
            if (modifiedBefore != launcher.getModel().getModificationCount()) {
                Launcher.LOGGER.finer("Changes to the online Profile list detected.");
                startPage.refreshLater();
                if (deletedProfilesResult != null) {
                    showDeletedProfilesMessages(deletedProfilesResult);
                }
            }
        } catch (Exception e) {
            // Logged only at FINE, and the task still completes normally with null.
            Launcher.LOGGER.log(Level.FINE, "Failed to read profiles.", e);
        }
        return null;
    }

    /**
     * Shows messages informing the user that a profile has been deleted or is
     * now a local profile.
     * 
     * @param deletedProfilesResult
     *            a map containing the list of profiles by result
     */
    private void showDeletedProfilesMessages(Map<ProfileManagement.ProfileResultType, ProfileManagement.ProfileResult> deletedProfilesResult) {
        ProfileManagement.ProfileResult offlineProfiles = deletedProfilesResult.get(ProfileManagement.ProfileResultType.OFFLINE);
        if (offlineProfiles != null) {
            for (Profile offlineProfile : offlineProfiles) {
                // One notification is shown per profile, with its display name as the argument; a
                // result type absent from the map is skipped.
                launcher.showMessage(MessageType.NOTIFICATION_INFO, Messages.getString("Launcher.MessageOnlineProfileNowLocal"), offlineProfile.getDisplayname());
            }
        }
        ProfileManagement.ProfileResult deletedProfiles = deletedProfilesResult.get(ProfileManagement.ProfileResultType.DELETED);
        if (deletedProfiles != null) {
            for (Profile deletedProfile : deletedProfiles) {
                launcher.showMessage(MessageType.NOTIFICATION_INFO, Messages.getString("Launcher.MessageOnlineProfileNowDeleted"), deletedProfile.getDisplayname());
            }
        }
    }

    /**
     * Read profiles available for the logged in account.
     * 
     * @throws Exception
     *             If communication failed
     */
    private void readProfilesForLoggedInAccount() throws IOException, Exception {
        if (launcher.getModel().getSession().isLoggedIn()) {
            Launcher.LOGGER.info("Reading online Profile list.");
            try {
                launcher.getCommunication().readProfiles();
            } catch (AccessDeniedException | Communication.NotLoggedInException ex) {
                // The session is checked again after the failure: a logout during the read turns
                // the error into a warning, while a session that is still logged in rethrows it to
                // call, which logs it as severe.
                if (launcher.getModel().getSession().isLoggedIn()) {
                    throw ex;
                }
                launcher.log(Level.WARNING, "Unable to read online Profiles list. User logged out.", ex);
            }
        }
    }

    /**
     * Process profiles that have been deleted in the remote repository.
     * 
     * @return a map containing the list of profiles by result
     * 
     * @throws IOException
     *             communication failed
     */
    private Map<ProfileManagement.ProfileResultType, ProfileManagement.ProfileResult> processDeletedProfiles() throws IOException {
        // When disabled in configuration an empty map is returned, so both lookups in
        // showDeletedProfilesMessages yield null.
        if (!launcher.getConfiguration().isProcessDeletedProfiles()) {
            launcher.log(Level.FINER, "Skipping synchronization of deleted profiles (disabled in configuration)");
            return Collections.emptyMap();
        }
        return launcher.getProfileManagement().checkForDeletedPublicProfiles();
    }

    /**
     * Updates profiles that we are following (the ones where we have a local
     * profile that has been derived from these profiles).
     */
    private void readProfilesWeAreFollowing() {
        for (Profile profile : launcher.getModel().getProfiles()) {
            // Only owned profiles whose upstream exists, is online and is not owned themselves
            // trigger a remote read of that upstream.
            if (profile.isOwned()) {
                Profile upstream = profile.getUpstream();
                if (upstream != null && upstream.isOnline() && !upstream.isOwned()) {
                    try {
                        launcher.getCommunication().readProfile(upstream.getId());
                    } catch (AccessDeniedException | Communication.NotLoggedInException ex) {
                        // An access error while still logged in skips this profile without
                        // logging; once logged out it is logged as a warning. Any other error is
                        // also only logged, so the loop always continues.
                        if (launcher.getModel().getSession().isLoggedIn()) {
                            continue;
                        }
                        launcher.log(
                            Level.WARNING,
                            "Unable to access upstream {0} of profile {1}",
                            upstream.getId(),
                            profile.getId(),
                            ex);
                    } catch (Exception e) {
                        launcher.log(
                            Level.WARNING,
                            "Unable to read profile upstream {0} of profile {1}",
                            upstream.getId(),
                            profile.getId(),
                            e);
                    }
                }
            }
        }
    }

    private void readDefaultPorfiles() {
        // Update default profiles
        try {
            launcher.updateDefaultProfiles();
        } catch (NotFoundException e) {
            // A missing default list is logged at FINE without the exception; other failures are
            // logged as warnings. Nothing escapes this method, so the catch around its call in
            // call is never reached.
            Launcher.LOGGER.log(Level.FINE, "Failed to read default profiles - not found.");
        } catch (Exception e) {
            Launcher.LOGGER.log(Level.WARNING, "Failed to read default profiles.", e);
        }
    }
}
