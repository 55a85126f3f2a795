package de.ixveza.platform.commons;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

/**
 * A held lock for try-with-resources: close unlocks it. The tryLock variants return null when the
 * lock could not be taken.
 */
public final class LockCloseable implements SafeCloseable {

    private final Lock lock;

    private LockCloseable(final Lock lock) {
        this.lock = lock;
    }

    public static LockCloseable lockInterruptibly(final Lock lock) throws InterruptedException {
        lock.lockInterruptibly();
        return new LockCloseable(lock);
    }

    public static LockCloseable tryLock(final Lock lock) {
        return lock.tryLock() ? new LockCloseable(lock) : null;
    }

    public static LockCloseable tryLock(final Lock lock, final long time, final TimeUnit unit) throws InterruptedException {
        return lock.tryLock(time, unit) ? new LockCloseable(lock) : null;
    }

    @Override
    public void close() {
        lock.unlock();
    }
}
