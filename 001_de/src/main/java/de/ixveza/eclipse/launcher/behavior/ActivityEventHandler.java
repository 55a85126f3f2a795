package de.ixveza.eclipse.launcher.behavior;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.events.LauncherEvent;
import de.ixveza.eclipse.launcher.model.LauncherUsageData;

class ActivityEventHandler implements LauncherUsageEventHandler {
    /**
     * Four hours in milliseconds: 4 × 60 × 60 × 1000 = 14,400,000.
     */
    private static final long DELAY = 4 * 60 * 60 * 1000;

    private final Launcher launcher;

    ActivityEventHandler(final Launcher launcher) {
        this.launcher = launcher;
    }

    private long lastTrackedUsage = -1;
    private String lastEmail;

    @Override
    public boolean track(final LauncherUsageData data, final LauncherEvent event) {
        // Must be computed before lastEmail is overwritten on the next line. That overwrite
        // happens even when no usage is tracked.
        final boolean userLoginChanged = userRegisteredOrLoggedIn();
        lastEmail = launcher.getSessionEmail();
        if (!usageCountDelayElapsed() && !userLoginChanged) {
            // user did not login or register within this session and the usage delay has not yet elapsed
            return false;
        }
        lastTrackedUsage = System.currentTimeMillis();
        countUsage(data);
        return true;
    }

    protected void countUsage(final LauncherUsageData data) {
        // currently no usage is counted here
    }

    // is true when the session user differs from the one seen on the previous tracked event
    private boolean userRegisteredOrLoggedIn() {
        final String sessionEmail = launcher.getSessionEmail();
        if (lastEmail == null) {
            // we have no user but a login just happened
            return sessionEmail != null;
        } else {
            // we had a user but it was changed
            return !lastEmail.equals(sessionEmail);
        }

    }

    private boolean usageCountDelayElapsed() {
        // A value of -1 means nothing has been tracked yet, so the first event always counts.
        return lastTrackedUsage < 0 || System.currentTimeMillis() - lastTrackedUsage > DELAY;
    }
}
