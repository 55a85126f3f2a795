package de.ixveza.platform.analytics.impl;

import java.util.concurrent.TimeUnit;

/**
 * Encapsulates delays placed on synchronization requests.
 */
public class UsageSynchronizationConstraints {

    /**
     * The number of milliseconds which must elapse between synchronization requests when the
     * system is online.
     */
    private static final long DELAY = TimeUnit.MINUTES.toMillis(5);

    /**
     * The number of milliseconds to wait after coming back online to execute another
     * synchronization request.
     */
    private static final long OFFLINE_DELAY = TimeUnit.MINUTES.toMillis(1);

    private long lastRequest = -1;

    private boolean wasOffline = false;

    /**
     * Checks if the specified {@link #DELAY} has elapsed sice the last time the method {@link
     * #synchronizedData()} was called.  Always returns true if this is the first request.
     *
     * @return true if the {@link #DELAY} has elapsed and synchronization can happen, false if not.
     */
    public boolean transferDelayElapsed() {
        if (lastRequest < 0) {
            return true;
        } else {
            return System.currentTimeMillis() - lastRequest > DELAY;
        }
    }

    /**
     * Signals if a smaller delay was reached during an offline event to decide if a
     * synchronization event can be conducted.
     *
     * @return true if this system was marked offline and at least {@link #OFFLINE_DELAY} has
     * elapsed since the last synchronization.
     */
    public boolean transferAfterOffline() {
        return wasOffline && System.currentTimeMillis() - lastRequest > OFFLINE_DELAY;
    }

    /**
     * Records that synchronization happened.
     */
    public void synchronizedData() {
        lastRequest = System.currentTimeMillis();
    }

    /**
     * Marks that the system was or is offline, as checked by {@link
     * #transferAfterOffline()}.
     */
    public void markOffline()  {
        this.wasOffline = true;
    }

    /**
     * Reports that the system is working again.  Call when the connection comes back online.
     */
    public void markOnline() {
        this.wasOffline = false;
    }
}
