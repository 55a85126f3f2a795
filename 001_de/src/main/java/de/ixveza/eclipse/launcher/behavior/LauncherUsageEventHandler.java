package de.ixveza.eclipse.launcher.behavior;

import de.ixveza.eclipse.launcher.events.LauncherEvent;
import de.ixveza.eclipse.launcher.model.LauncherUsageData;

/**
 * Implementations decide per event whether usage data changed. Returning false suppresses the
 * change notification.
 */
interface LauncherUsageEventHandler {

    /**
     * Adjust the usageData according to the given event.
     * 
     * @param usageData
     * @param event
     * @return true if the {@link LauncherUsageData} model entity was updated and a change notification should be sent
     */
    boolean track(LauncherUsageData usageData, LauncherEvent event);

}
