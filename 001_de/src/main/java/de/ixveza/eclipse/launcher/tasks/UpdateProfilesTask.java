/*
 * Runs one background refresh of the launcher's profile model. createUpdateProfilesTask wraps it
 * in a FutureTask for the caller to run. call first re-syncs each non-deleted profile's content
 * description with its exported setup file, and clears ownership flags when the session account
 * has changed. It then runs remote steps in order: the own profile list, setup files of owned
 * installed profiles, followed upstreams, default profiles at most every 12 minutes, the error
 * report mode, and remote deletions. Each remote step has its own catch, so a failure is logged
 * and the next step still runs. The start page is refreshed, and deletion notices are shown, only
 * when the model's modification count moved during those steps.
 */
package de.ixveza.eclipse.launcher.tasks;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.Messages;
import de.ixveza.eclipse.launcher.behavior.ProfileManagement.ProfileResult;
import de.ixveza.eclipse.launcher.behavior.ProfileManagement.ProfileResultType;
import de.ixveza.eclipse.launcher.communication.NotFoundException;
import de.ixveza.eclipse.launcher.communication.NotLoggedInIOException;
import de.ixveza.eclipse.launcher.communication.utils.ProfilesRequestFactory;
import de.ixveza.eclipse.launcher.model.Account;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.model.ProfilesTab;
import de.ixveza.eclipse.launcher.pages.Page;
import de.ixveza.eclipse.launcher.utils.Commons;
import de.ixveza.eclipse.launcher.utils.LogManager;
import de.ixveza.eclipse.launcher.utils.MessageType;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;

public class UpdateProfilesTask implements Callable<Void>
{
    private Launcher launcher;

    private Page<?> startPage;
    
    /**
     * Account seen by the previous run, shared by every instance. It starts null, so the first run
     * with a logged-in account also clears ownership.
     */
    private static Account lastUser;
    
    /**
     * Instances come only from createUpdateProfilesTask. The launcher is read from the page, so
     * startPage must not be null.
     */
    private UpdateProfilesTask(Page<?> startPage)
    {
        this.startPage = startPage;
        this.launcher = startPage.getLauncher();
    }

    @Override
    public Void call() throws Exception
    {
        try
        {
            /*
             * Check if setup files have been changed by an external tool and
             * synchronize the content description with them.
             */
            for (Profile profile : launcher.getModel().getProfiles())
            {
                if (profile.isDeleted())
                    continue;

                // Called outside the inner try, so an exception here escapes to the outer catch
                // and ends the whole run, not just this profile.
                boolean exportedSetupFileChanged = profile
                    .checkExportedSetupFile();
                try
                {
                    // Sync when the file changed, or when it exists but the profile has no
                    // description yet according to Commons.isEmpty.
                    if (exportedSetupFileChanged
                        || (profile.getExportedSetupFile().exists() && Commons
                            .isEmpty(profile.getContentDescription())))
                    {
                        String oldContent = profile.getContentDescription();
                        profile.synchronizeContentWithSetupFile(profile
                            .getExportedSetupFile());
                        String newContent = profile.getContentDescription();
                        // Touch only on a real change: null to text, or text to other text. Text
                        // to null also counts, since equals(null) is false; null to null does not.
                        if ((oldContent == null && newContent != null)
                            || (oldContent != null && !oldContent
                                .equals(newContent)))
                            profile.touch();
                    }
                }
                catch (Exception e)
                {
                    LogManager
                        .get()
                        .log(Level.SEVERE,
                            "Failed to synchronize profile content with exported setup file.",
                            e);
                }
            }

            Account currentUser = launcher.getModel().getSession().getAccount(); 
            // Reference comparison, so any different Account object triggers the reset, including
            // null after a logout.
            if (currentUser != lastUser) {
                removeOnlineProfiles();
                lastUser = currentUser;
            }
            
            // Snapshot taken after the local sync and ownership reset, so the comparison at the
            // end measures only what the steps below change.
            long modifiedBefore = launcher.getModel()
                .getModificationCount();

            /*
             * Read online Profile List
             */
            try
            {
                readProfilesForLoggedInAccount();
            }
            catch (Exception e)
            {
                Launcher.LOGGER.log(Level.SEVERE,
                    "Failed to read profiles for the logged in account", e);
            }

            /*
             * Update the setup files of owned, installed online profiles
             */
            try
            {
                updateSetupFilesForOwnedProfiles();
            }
            catch (Exception e)
            {
                Launcher.LOGGER.log(Level.SEVERE,
                    "Failed to update setup files for the logged in account",
                    e);
            }

            /*
             * Read profiles that we are following
             */
            try
            {
                readProfilesWeAreFollowing();
            }
            catch (Exception e)
            {
                Launcher.LOGGER.log(Level.SEVERE,
                    "Failed to read profiles we are following", e);
            }

            /*
             * Read the default profiles, at most every 12 minutes.
             */
            try
            {
                // Example: with the last read at time T, a run at T+700000 ms skips and a run at
                // T+720001 ms reads. The timestamp is stored before the read, so a failed read
                // also waits the full interval.
                if (launcher.getLastReadDefaultProfiles()
                    + 720000L < System
                    .currentTimeMillis())
                {
                    launcher.setLastReadDefaultProfiles(System
                        .currentTimeMillis());
                    readDefaultProfiles();
                }
            }
            catch (Exception e)
            {
                Launcher.LOGGER.log(Level.SEVERE,
                    "Failed to read profiles default profiles", e);
            }

            /*
             * Read error report configuration 
             */
            try
            {
                readErrorReportConfiguration();
            }
            catch (Exception e)
            {
                Launcher.LOGGER.log(Level.SEVERE,
                    "Cannot read error report configuration", e);
            }

            /*
             * Process profiles that are marked as deleted remotely
             */
            Map<ProfileResultType, ProfileResult> deletedProfilesResult = null;
            try
            {
                // If this throws, deletedProfilesResult stays null and no deletion notices are
                // shown below.
                deletedProfilesResult = processDeletedProfiles();
            }
            catch (Exception e)
            {
                Launcher.LOGGER.log(Level.SEVERE,
                    "Failed to process remote deleted profiles", e);
            }

            // Nothing is refreshed or announced when the count is unchanged, even if deleted
            // profiles were found.
            if (modifiedBefore != launcher.getModel().getModificationCount())
            {
                Launcher.LOGGER
                        .finer("Changes to the online Profile list detected.");
                startPage.refreshLater();
                if (deletedProfilesResult != null)
                    showDeletedProfilesMessages(deletedProfilesResult);
            }
        }
        catch (Exception e)
        {
            // Catches anything that escapes the per-step handlers, such as a failure in the sync
            // loop, and logs it at FINE. The task still completes with null.
            Launcher.LOGGER.log(Level.FINE, "Failed to read profiles.", e);
        }
        return null;
    }

    /**
     * Clears ownership of online profiles that are owned, not installed and not available in the
     * packages tab. Other profiles are left as they are.
     */
    private void removeOnlineProfiles()
    {
        for (Profile profile : launcher.getModel().getProfiles()) {
            // Runs only when the session account changed. Online profiles that are installed or
            // listed in the packages tab keep their ownership.
            if (profile.isOnline() && !profile.availableInTab(ProfilesTab.StaticTabs.PACKAGES.getId()) && !profile.isInstalled() && profile.isOwned()) {
                profile.setOwned(false);
            }
        }
    }

    private void readErrorReportConfiguration()
    {
        // Fallback used when the request throws IOException. It also applies when execute returns
        // null or non-numeric text, because Integer.valueOf then throws and state becomes -1. For
        // example, "2" gives 2 and "abc" gives -1.
        String stateString = "-1";
        try
        {
            stateString = launcher
                .getRequestFactory()
                .createReadErrorReportConfigurationRequest()
                .execute();
        }
        catch (IOException e)
        {
            launcher.log(Level.WARNING, "Cannot read logging configuration", e);
        }
        
        Integer state;
        try {
            state = Integer.valueOf(stateString);
        } catch (Exception e) {
            state = -1;
        }
        launcher.getModel().setErrorReportMode(state);
    }

    private void showDeletedProfilesMessages(
        Map<ProfileResultType, ProfileResult> deletedProfilesResult)
    {
        ProfileResult offlineProfiles = deletedProfilesResult
            .get(ProfileResultType.OFFLINE);
        // Offline notices appear on every run that reports them; only the deleted notices below
        // are deduplicated.
        if (offlineProfiles != null)
            for (Profile offlineProfile : offlineProfiles)
            {
                launcher.showMessage(
                    MessageType.NOTIFICATION_INFO,
                    Messages.getString("Launcher.MessageOnlineProfileNowLocal"), //$NON-NLS-1$
                    offlineProfile.getDisplayname());
            }

        ProfileResult deletedProfiles = deletedProfilesResult
            .get(ProfileResultType.DELETED);
        if (deletedProfiles != null)
            for (Profile deletedProfile : deletedProfiles)
            {
                // The model's shown-as-deleted collection remembers which profiles were already
                // announced, so each deleted profile produces one notification across runs.
                if (!launcher.getModel().getProfilesShownAsDeleted()
                    .contains(deletedProfile))
                {
                    launcher.showMessage(
                        MessageType.NOTIFICATION_INFO,
                        Messages.getString("Launcher.MessageOnlineProfileNowDeleted"), //$NON-NLS-1$
                        deletedProfile.getDisplayname());
                    launcher.getModel().getProfilesShownAsDeleted()
                        .add(deletedProfile);
                }
            }
    }

    private void readProfilesForLoggedInAccount() throws IOException, Exception
    {
        // When logged out, nothing is requested and no error is raised.
        if (!launcher.getModel().getSession().isLoggedIn())
            return;

        Launcher.LOGGER.info("Reading online Profile list.");
        try
        {
            launcher.getRequestFactory().createGetProfilesRequest().execute();
        }
        catch (AccessDeniedException | NotLoggedInIOException ex)
        {
            // If still logged in, the access failure is rethrown to call's handler for this step.
            // If the session ended meanwhile, it is only logged as a warning.
            if (launcher.getModel().getSession().isLoggedIn())
                throw ex;

            launcher.log(
                Level.WARNING,
                "Unable to read online Profiles list. User logged out.", ex);
        }
        catch (IllegalStateException e)
        {
            // IllegalStateException is logged here and not passed on to call.
            launcher.log(Level.SEVERE, "Error while trying to read the profiles", e);
        }
    }

    private void updateSetupFilesForOwnedProfiles() throws IOException
    {
        if (!launcher.getModel().getSession().isLoggedIn())
            return;

        Launcher.LOGGER.info("Reading owned Profile setups.");
        ProfilesRequestFactory httpRequestGenerator = launcher
            .getRequestFactory();
        for (Profile profile : launcher.getModel().getProfiles())
        {
            // All four conditions must hold, including an existing local setup file.
            if (profile.isOwned() && profile.getSetupFile().exists()
                && profile.isInstalled() && profile.isOnline())
            {
                try
                {
                    // A missing version is passed on as null, not as the text "null".
                    Integer version = profile.getVersion();
                    httpRequestGenerator
                        .createDownloadProfileSetupRequest(profile,
                            profile.getId(),
                            version == null ? null : version.toString())
                        .execute();
                }
                catch (AccessDeniedException | NotLoggedInIOException ex)
                {
                    if (launcher.getModel().getSession().isLoggedIn())
                        launcher.log(
                            Level.SEVERE,
                            "Unable to read online Profile setup for {0}: {1}",
                            profile.getId(), ex);
                    else
                    {
                        // abort the operation because the user has logged out
                        launcher.log(
                            Level.WARNING,
                            "Unable to read online Profile setup for {0}. User logged out.",
                            profile.getId(), ex);
                        // Leaves the loop, so no further profiles are requested once the session
                        // has ended. Errors while still logged in only skip the current profile.
                        break;
                    }
                }
                catch (Exception ex)
                {
                    launcher.log(
                        Level.SEVERE,
                        "Unable to read online Profile setup for {0}: {1}",
                        profile.getId(), ex);
                }
            }
        }
    }

    private Map<ProfileResultType, ProfileResult> processDeletedProfiles()
        throws IOException
    {
        if (!launcher.getConfiguration().isProcessDeletedProfiles())
        {
            launcher
                .log(Level.FINER,
                    "Skipping synchronization of deleted profiles (disabled in configuration)"); //$NON-NLS-1$
            // Empty map rather than null. call can still show messages when other changes
            // happened, but with no entries nothing appears.
            return Collections.emptyMap();
        }

        return launcher.getProfileManagement().checkForDeletedPublicProfiles();
    }

    private void readProfilesWeAreFollowing()
    {
        for (Profile profile : launcher.getModel().getProfiles())
        {
            if (profile.isOwned())
            {
                Profile upstream = profile.getUpstream();
                // Only upstreams that are online and not owned by the user are downloaded; a null
                // upstream is skipped.
                if (upstream != null && upstream.isOnline()
                    && !upstream.isOwned())
                {
                    try
                    {
                        launcher.getRequestFactory()
                            .downloadProfile(upstream.getId());
                    }
                    catch (AccessDeniedException | NotLoggedInIOException ex)
                    {
                        if (!launcher.getModel().getSession().isLoggedIn())
                            launcher.log(Level.WARNING,
                                "Unable to access upstream {0} of profile {1}",
                                upstream.getId(), profile.getId(), ex);
                    }
                    catch (Exception e)
                    {
                        launcher.log(Level.WARNING,
                            "Unable to read profile upstream {0} of profile {1}",
                            upstream.getId(), profile.getId(), e);
                    }
                }
            }
        }
    }

    private void readDefaultProfiles()
    {
        try
        {
            launcher.updateDefaultProfiles();
        }
        catch (NotFoundException e)
        {
            // NotFoundException is logged at FINE without the stack trace; any other failure is
            // logged as WARNING with it.
            Launcher.LOGGER.log(Level.FINE,
                "Failed to read default profiles - not found.");
        }
        catch (Exception e)
        {
            Launcher.LOGGER.log(Level.WARNING,
                "Failed to read default profiles.", e);
        }
    }    

    /**
     * Wraps a fresh instance in a FutureTask; the caller must run it and may call get to wait for
     * completion.
     */
    public static FutureTask<Void> createUpdateProfilesTask(Page<?> startPage)
    {
        UpdateProfilesTask updateProfilesTask = new UpdateProfilesTask(startPage);
        return new FutureTask<Void>(updateProfilesTask);
    }
}
