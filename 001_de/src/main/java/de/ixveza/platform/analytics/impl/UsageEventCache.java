package de.ixveza.platform.analytics.impl;

import de.ixveza.platform.analytics.UsageEvent;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A cache of usage events.
 */
public class UsageEventCache extends ArrayList<UsageEvent> implements AutoCloseable {

    private static final long MAX_LOCK_AWAIT = TimeUnit.SECONDS.toMillis(90);

    private static final long serialVersionUID = 1L;

    private transient ReentrantLock lock = new ReentrantLock();

    /**
     * Stops access to this cache until close() is called.  Allows the client to control mutual
     * exclusion of access to this cache.  Should be explicitly unlocked even if it will be
     * persisted.
     *
     * @return this cache in a locked state
     */
    public UsageEventCache lock() throws InterruptedException {
        if (!lock.tryLock(MAX_LOCK_AWAIT, TimeUnit.MILLISECONDS)) {
            throw new IllegalStateException("Timed out waiting for usage event cache lock");
        }
        return this;
    }

    /**
     * Matched to {@link #lock()} methods.  Unlocks any locks on this cache.
     */
    @Override
    public void close() throws Exception {
        lock.unlock();
    }
}
