/*
 * Runs local discovery off the JavaFX thread, then applies its results to the model on the
 * application thread via Platform.runLater. For each workspace that has an installation, it
 * creates or fetches a profile from that workspace's first installation. It then sorts the
 * profiles, refreshes the page and calls discoveryFinished. That call is the real end signal,
 * because call() returns before the queued work runs.
 */
package de.ixveza.eclipse.launcher.discovery;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.model.LocalEclipseInstallation;
import de.ixveza.eclipse.launcher.model.LocalWorkspace;
import de.ixveza.eclipse.launcher.model.Model;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.utils.ProfileUtils;

import javafx.application.Platform;
import javafx.concurrent.Task;

public class DiscoveryTask extends Task<Void> {

    private final Launcher launcher;

    /**
     * Create a new discovery task for a given launcher.
     * 
     * @param launcher The launcher.
     */
    public DiscoveryTask(Launcher launcher) {
        this.launcher = launcher;
    }

    @Override
    protected Void call() throws Exception {
        final LocalDiscovery localDiscovery = new LocalDiscovery(getLauncher());
        localDiscovery.discover();

        Platform.runLater(new Runnable() {

            @Override
            public void run() {
                // The placeholder add-profile entry is dropped only when more than one workspace
                // was found, not for exactly one.
                if (localDiscovery.getWorkspaces().size() > 1) {
                    removeProfile(ProfileUtils.CUSTOM_PROFILE_ADD_PROFILE_ID);

                }
                // The favorite budget is three minus the existing favorites. With two already
                // favored it starts at 1, so only the first created profile is favored (1 > 0).
                // The post-decrement compares the old value, and a budget at or below zero gives
                // false for every remaining workspace.
                int chooseFavorites = 3;
                for (Profile profile : getLauncher().getModel().getProfiles()) {
                    if (profile.isFavorite()) {
                        // choose only three favorites (if no one is a favorite
                        // yet)
                        chooseFavorites--;
                    }
                }
                for (LocalWorkspace workspace : localDiscovery.getWorkspaces()) {
                    if (workspace.getInstallations().size() > 0) {
                        // Only the first installation the set's iterator yields is used; any
                        // others in the workspace are ignored.
                        LocalEclipseInstallation installation = workspace.getInstallations()
                                .iterator().next();
                        localDiscovery.createOrGetProfile(chooseFavorites-- > 0, workspace, installation);
                    }
                }
                // The shown-first sort runs after the profiles-first sort.
                getLauncher().getModel().sortProfiles(Profile.ProfilesFirstComparator.INSTANCE);
                getLauncher().getModel().sortProfiles(Profile.ShownFirstComparator.INSTANCE);

                getLauncher().refreshPage();
                getLauncher().discoveryFinished();
            }

            /**
             * Removes the profile if it exists.
             * 
             * @param name The name of the profile.
             */
            private void removeProfile(String name) {
                Model model = getLauncher().getModel();
                Profile profile = model.getProfile(name, false);
                if (profile != null) {
                    model.removeProfile(profile);
                }
            }

        });
        return null;
    }

    public Launcher getLauncher() {
        return launcher;
    }
}
