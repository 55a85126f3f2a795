package de.ixveza.platform.commons;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.text.MessageFormat;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Cross-process lock held while a marker file exists, created atomically with createNewFile. The
 * ReentrantLock only serialises threads of this instance around the acquired flag. A marker whose
 * lastModified is older than staleLockTimeout may be deleted and recreated by another waiter.
 */
public class MarkerFile implements Closeable
{
    /**
     * Default stale-lock timeout used by {@link #MarkerFile(java.io.File)}.
     */
    public static final long DEFAULT_STALE_LOCK_TIMEOUT = 5000L;

    private final ReentrantLock stateLock = new ReentrantLock();
    private final Condition acquiredCondition = stateLock.newCondition();
    private final Condition releasedCondition = stateLock.newCondition();

    private final long staleLockTimeout;
    private final File marker;
    private boolean acquired = false;

    public MarkerFile(final File marker) {
        this(marker, DEFAULT_STALE_LOCK_TIMEOUT);
    }

    public MarkerFile(final File marker, final long staleLockTimeout) {
        this.staleLockTimeout = staleLockTimeout;
        this.marker = marker;
    }

    public static File lockFileFor(File file) {
        return lockFileFor(file, null);
    }

    public static File lockFileFor(File file, String suffix) {
        String fileName = file.getName();
        // Example: "model.cid" becomes ".model.cid.lck" in the same directory. A name that already
        // starts with a dot gets no second dot. A null or empty suffix means ".lck".
        String lockFileName = fileName + (suffix != null && !suffix.isEmpty() ? suffix : ".lck");
        if (!lockFileName.startsWith(".")) {
            lockFileName = "." + lockFileName;
        }
        File directory = file.getParentFile();
        return new File(directory, lockFileName);
    }

    public static MarkerFile lockMarkerFor(File file) {
        return lockMarkerFor(file, null);
    }

    public static MarkerFile lockMarkerFor(File file, String lockSuffix) {
        return new MarkerFile(lockFileFor(file, lockSuffix));
    }

    public static MarkerFile lockMarkerFor(File file, long staleLockTimeout) {
        return lockMarkerFor(file, null, staleLockTimeout);
    }

    public static MarkerFile lockMarkerFor(File file, String lockSuffix, long staleLockTimeout) {
        return new MarkerFile(lockFileFor(file, lockSuffix), staleLockTimeout);
    }

    /**
     * Acquire and initialize a new MarkerFile for a given file with the default lock suffix.
     * <p>
     * If a lock can not be acquired between {@code timeout}, a {@link IOException} with a {@link TimeoutException} cause
     * will be thrown.<br>
     * If {@code onlyForExistingFile} is {@code true} and the file does not exists anymore once the MarkerFile is
     * acquired, the latter is released and {@code null} is returned.
     * <p>
     * It is responsibility of the caller to {@link MarkerFile#release() release} the lock.
     *
     * @param dataFile the file a lock is being acquired for
     * @param onlyForExistingFile if a lock must be acquired only if file already exists (once the lock is acquired)
     * @param timeout the maximum time (in milliseconds) to wait for the lock to be acquired.
     * @return a locked {@link MarkerFile}, or {@code null} if {@code onlyForExistingFile is true} and the target file
     * does not exists anymore when the lock might be acquired
     * @throws NullPointerException if {@code dataFile} is {@code null}
     * @throws IOException if the lock is not acquired in the given time (with a {@link TimeoutException} cause in this case)
     */
    public static MarkerFile lock(File dataFile, boolean onlyForExistingFile, long timeout) throws IOException {
        return lock(dataFile, null, onlyForExistingFile, timeout);
    }

    /**
     * Acquire and initialize a new MarkerFile for a given file with the given lockSuffix.
     * <p>
     * If a lock can not be acquired between {@code timeout}, a {@link IOException} with a {@link TimeoutException} cause
     * will be thrown.<br>
     * If {@code onlyForExistingFile} is {@code true} and the file does not exists anymore once the MarkerFile is
     * acquired, the latter is released and {@code null} is returned.
     * <p>
     * It is responsibility of the caller to {@link MarkerFile#release() release} the lock.
     *
     * @param dataFile the file a lock is being acquired for
     * @param lockSuffix the lock suffix to use in constructing the marker lock file
     * @param onlyForExistingFile if a lock must be acquired only if file already exists (once the lock is acquired)
     * @param timeout the maximum time (in milliseconds) to wait for the lock to be acquired.
     * @return a locked {@link MarkerFile}, or {@code null} if {@code onlyForExistingFile is true} and the target file
     * does not exists anymore when the lock might be acquired
     * @throws NullPointerException if {@code dataFile} is {@code null}
     * @throws IOException if the lock is not acquired in the given time (with a {@link TimeoutException} cause in this case)
     */
    public static MarkerFile lock(File dataFile, String lockSuffix, boolean onlyForExistingFile, long timeout) throws IOException {
        // A timeout of -1 means wait without limit and use the default stale time of 5000 ms.
        return lock(dataFile, lockSuffix, onlyForExistingFile, timeout == -1 ? DEFAULT_STALE_LOCK_TIMEOUT : timeout, timeout);
    }

    /**
     * Acquire and initialize a new MarkerFile for a given file with the default lock suffix.
     * <p>
     * If a lock can not be acquired between {@code timeout}, a {@link IOException} with a {@link TimeoutException} cause
     * will be thrown.<br>
     * If {@code onlyForExistingFile} is {@code true} and the file does not exists anymore once the MarkerFile is
     * acquired, the latter is released and {@code null} is returned.
     * <p>
     * It is responsibility of the caller to {@link MarkerFile#release() release} the lock.
     *
     * @param dataFile the file a lock is being acquired for
     * @param onlyForExistingFile if a lock must be acquired only if file already exists (once the lock is acquired)
     * @param staleLockTime the stale-lock time (used as {@link #MarkerFile(java.io.File, long)} time
     * @param timeout the maximum time (in milliseconds) to wait for the lock to be acquired.
     * @return a locked {@link MarkerFile}, or {@code null} if {@code onlyForExistingFile is true} and the target file
     * does not exists anymore when the lock might be acquired
     * @throws NullPointerException if {@code dataFile} is {@code null}
     * @throws IOException if the lock is not acquired in the given time (with a {@link TimeoutException} cause in this case)
     */
    public static MarkerFile lock(File dataFile, boolean onlyForExistingFile, long staleLockTime, long timeout) throws IOException {
        return lock(dataFile, null, onlyForExistingFile, staleLockTime, timeout);
    }

    /**
     * Acquire and initialize a new MarkerFile for a given file with the given lockSuffix.
     * <p>
     * If a lock can not be acquired between {@code timeout}, a {@link IOException} with a {@link TimeoutException} cause
     * will be thrown.<br>
     * If {@code onlyForExistingFile} is {@code true} and the file does not exists anymore once the MarkerFile is
     * acquired, the latter is released and {@code null} is returned.
     * <p>
     * It is responsibility of the caller to {@link MarkerFile#release() release} the lock.
     *
     * @param dataFile the file a lock is being acquired for
     * @param lockSuffix the lock suffix to use in constructing the marker lock file
     * @param onlyForExistingFile if a lock must be acquired only if file already exists (once the lock is acquired)
     * @param staleLockTime the stale-lock time (used as {@link #MarkerFile(java.io.File, long)} time
     * @param timeout the maximum time (in milliseconds) to wait for the lock to be acquired.
     * @return a locked {@link MarkerFile}, or {@code null} if {@code onlyForExistingFile is true} and the target file
     * does not exists anymore when the lock might be acquired
     * @throws NullPointerException if {@code dataFile} is {@code null}
     * @throws IOException if the lock is not acquired in the given time (with a {@link TimeoutException} cause in this case)
     */
    public static MarkerFile lock(File dataFile, String lockSuffix, boolean onlyForExistingFile, long staleLockTime, long timeout) throws IOException {
        final MarkerFile lock = lockMarkerFor(dataFile, lockSuffix, staleLockTime);
        // Taken before the state lock, so time spent waiting for it counts against the timeout.
        final long now = System.currentTimeMillis();
        // The state lock is held through the existence check below, so no thread of this instance
        // can release in between.
        try(final SafeCloseable ignored = timeout == -1 ? lock.lockState() : lock.lockState(timeout, TimeUnit.MILLISECONDS)) {
            final long remaining = timeout == -1 ? -1L : now + timeout - System.currentTimeMillis();
            // If waiting for the state lock used up the whole budget, one non-blocking attempt is
            // still made before timing out.
            if (timeout == -1 || remaining > 0) {
                if (!lock.doAcquire(remaining)) {
                    throw new TimeoutException();
                }
            } else {
                if (!lock.doTryAcquire()) {
                    throw new TimeoutException();
                }
            }

            // The check runs only after the marker is held, so the answer cannot change because of
            // another lock holder.
            if (onlyForExistingFile && !dataFile.isFile()) {
                lock.doRelease();
                return null;
            }

            return lock;
        } catch (IOException e) {
            throw e;
        } catch(Exception cause) {
            throw new IOException(cause);
        }
    }

    public void acquire() throws IOException, InterruptedException {
        try {
            if (!doAcquire(-1L)) {
                throw new IOException("acquire failed");
            }
        } catch (TimeoutException e) {
            throw new IOException("acquire failed", e);
        }
    }

    public void acquire(long timeout, TimeUnit unit) throws IOException, InterruptedException, TimeoutException {
        acquire(unit == null ? timeout : unit.toMillis(timeout));
    }

    public void acquire(long timeout) throws IOException, InterruptedException, TimeoutException {
        if (!doAcquire(timeout)) {
            throw new TimeoutException();
        }
    }

    /**
     * Returns true once the marker is held, false if the deadline passes. A timeout of -1 means no
     * deadline.
     */
    private boolean doAcquire(long timeout) throws IOException, InterruptedException, TimeoutException {
        if (tryAcquire()) {
            return true;
        }
        // When the caller already holds the state lock (as lock() does), each retry runs under it
        // directly. Otherwise the state lock is taken per attempt with the remaining budget.
        boolean locked = stateLock.isHeldByCurrentThread();
        WatchKey registration = null;
        try {
            Path path = marker.toPath();
            long until = timeout == -1 ? -1L : System.currentTimeMillis() + timeout;
            // Waits are cut into slices of at most 100 ms. For example, a 30 ms timeout gives 30
            // ms slices.
            long updateTick = timeout == -1 ? -1L : Math.min(100, timeout);
            try(WatchService ws = path.getFileSystem().newWatchService()) {
                // Deletions in the marker's directory wake the waiter early instead of letting it
                // sleep through a whole slice.
                registration = path.toAbsolutePath().getParent().register(ws, StandardWatchEventKinds.ENTRY_DELETE);
                do {
                    // Thread.interrupted() clears the flag, so it is set again before throwing to
                    // keep the interrupt visible to callers.
                    if (Thread.interrupted()) {
                        Thread.currentThread().interrupt();
                        throw new InterruptedException();
                    }

                    if (locked) {
                        if (doTryAcquire()) {
                            return true;
                        }
                    } else {
                        try (final SafeCloseable ignored = timeout == -1L ? doLockState() : doLockState(until - System.currentTimeMillis())) {
                            if (doTryAcquire()) {
                                return true;
                            }
                        }
                    }

                    if (Thread.interrupted()) {
                        Thread.currentThread().interrupt();
                        throw new InterruptedException();
                    }
                } while (waitForMarkerDeletion(ws, until, updateTick));

                // One final attempt after the deadline, so a marker freed at the very end is not
                // missed.
                return tryAcquire();
            }
        } finally {
            if (registration != null) {
                registration.cancel();
            }
        }
    }

    private boolean waitForMarkerDeletion(WatchService ws, long until, long updateResolution) throws InterruptedException, IOException {
        long remaining = until == -1 ? -1L : until - System.currentTimeMillis();
        if (until == -1 || remaining > 0) {
            // The wait is capped by staleLockTimeout so a stale marker is retried in time.
            // Example: stale 1000, remaining 300, slice 100 gives 300; remaining 20 gives 100.
            long timeout = until == -1 ? staleLockTimeout : Math.min(staleLockTimeout, Math.max(remaining, updateResolution));
            if (OSUtils.IS_OS_MAC_OSX) {
                // On Mac OS X the marker is polled by sleeping instead of waiting on the watch service
                final long pollSleep = updateResolution == -1 ? 100L : updateResolution;
                // Without a deadline the sleep is 100 ms.
                Thread.sleep(pollSleep);
                return true;
            } else {
                try {
                    // A returned key is drained and reset so later deletions are reported. Whether
                    // an event arrived or the poll timed out, the loop simply retries.
                    WatchKey key = ws.poll(timeout, TimeUnit.MILLISECONDS);
                    if (key != null) {
                        key.pollEvents();
                        key.reset();
                    }
                    return true;
                } catch (ClosedWatchServiceException e) {
                    throw new IOException(e);
                }
            }
        }

        // False means the deadline has passed and ends the retry loop.
        return false;
    }

    public void release() throws IOException {
        try (final LockCloseable ignored = doLockState()) {
            doRelease();
        }
    }

    /**
     * Caller must hold the state lock. Calling this when not acquired does nothing. A failed
     * delete is tolerated if the marker is already gone; otherwise it throws and the instance
     * stays acquired.
     */
    private void doRelease() throws IOException {
        assert stateLock.isHeldByCurrentThread();

        if (!acquired) {
            return;
        }

        if (!marker.delete() && checkMarkerFile()) {
            throw new IOException("release failed");
        }

        acquired = false;

        // Waiters on releasedCondition must hold the state lock, which is why this runs under it.
        releasedCondition.signalAll();
    }

    /**
     * Blocks interruptibly. An interrupt arrives as an IOException.
     */
    public SafeCloseable lockState() throws IOException {
        final LockCloseable lock = doLockState();
        return new SafeCloseable() {

            @Override
            public void close() {
                lock.close();
            }
        };
    }

    public SafeCloseable lockState(long timeout, TimeUnit unit) throws TimeoutException {
        final LockCloseable lock = doLockState(unit == null ? timeout : unit.toMillis(timeout));
        return new SafeCloseable() {
            @Override
            public void close() {
                lock.close();
            }
        };
    }

    private LockCloseable doLockState() throws IOException {
        try {
            return LockCloseable.lockInterruptibly(stateLock);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    /**
     * A timeout of -1 means a single non-blocking try, not an unbounded wait. Failure or
     * interruption surfaces as a TimeoutException.
     */
    private LockCloseable doLockState(long timeout) throws TimeoutException {
        try {
            LockCloseable lock = (timeout == -1) ? LockCloseable.tryLock(stateLock) : LockCloseable.tryLock(stateLock, timeout, TimeUnit.MILLISECONDS);
            if (lock != null) {
                return lock;
            } else {
                throw new TimeoutException();
            }
        } catch (InterruptedException e) {
            TimeoutException ex = new TimeoutException();
            ex.initCause(e);
            throw ex;
        }
    }

    /**
     * Check if this MarkerFile is acquired and its underlying marker file still exists.
     */
    public boolean check() {
        LockCloseable lock = null;
        try {
            lock = doLockState();
            return doCheck();
        } catch (IOException e) {
            return false;
        } finally {
            if (lock != null) {
                lock.close();
            }
        }
    }

    /**
     * If the marker disappeared while held, acquired is cleared and release waiters are woken as
     * if released.
     */
    private boolean doCheck() {
        assert stateLock.isHeldByCurrentThread();

        final boolean wasAcquired = this.acquired;

        try {
            return wasAcquired && checkMarkerFile();
        } finally {
            if (wasAcquired && !acquired) {
                releasedCondition.signalAll();
            }
        }
    }

    /**
     * Side effect: clears acquired when the marker is missing.
     */
    private boolean checkMarkerFile() {
        final boolean markerExists = marker.isFile();

        if (!markerExists) {
            this.acquired = false;
        }

        return markerExists;
    }

    /**
     * Also non-blocking on the state lock, so this returns false while another thread holds it,
     * even if the marker is free.
     */
    public boolean tryAcquire() throws IOException {
        // A null resource is allowed in try-with-resources and is simply not closed.
        try (LockCloseable lock = LockCloseable.tryLock(stateLock)) {
            return lock != null && doTryAcquire();
        }
    }

    /**
     * Caller must hold the state lock. Calling this again on an instance that already holds its
     * marker returns true.
     */
    private boolean doTryAcquire() throws IOException {
        assert stateLock.isHeldByCurrentThread();

        if (doCheck()) {
            return true;
        }

        boolean created = marker.createNewFile();
        if (!created) {
            long lastModified = marker.lastModified();
            // A lastModified of 0 (missing file or I/O error) is never treated as stale. With
            // stale 1000, a marker last touched at t may be taken over after t + 1000.
            if (lastModified != 0 && lastModified + staleLockTimeout < System.currentTimeMillis()) {
                // lock seems stale, delete and recreate it
                marker.delete();
                // Another process may recreate the marker first, in which case created stays
                // false.
                created = marker.createNewFile();
            }
        }

        this.acquired = created;

        if (this.acquired) {
            acquiredCondition.signalAll();
        }

        return created;
    }

    public boolean isAcquired() {
        return this.acquired;
    }

    /**
     * Does nothing unless acquired, so closing a released or never-acquired instance is harmless.
     */
    @Override
    public void close() throws IOException {
        try (LockCloseable ignored = doLockState()) {
            if (isAcquired()) {
                doRelease();
            }
        }
    }

    /**
     * Holders of a lock for longer than staleLockTimeout must touch it periodically so others do
     * not take it over.
     */
    public boolean touch() throws IOException {
        return touch(System.currentTimeMillis());
    }

    public boolean touch(long stamp) throws IOException {
        if (check()) {
            // Math.max keeps the timestamp from moving backwards.
            long newLastModified = Math.max(marker.lastModified(), stamp);
            if (!marker.setLastModified(newLastModified)) {
                throw new IOException(String.format(
                        "Failed to touch %s with time %s",
                        marker.getAbsoluteFile(),
                        newLastModified
                ));
            }
            return true;
        }
        return false;
    }

    /**
     * Awaiting either condition requires holding the state lock, for example through lockState().
     */
    public Condition acquiredCondition()
    {
        return acquiredCondition;
    }

    public Condition releasedCondition()
    {
        return releasedCondition;
    }

    @Override
    public String toString()
    {
        // check() takes the state lock and may clear acquired if the marker is gone.
        return MessageFormat.format("MarkerFile[{0};{1};{2,date,yyyy-MM-dd HH:mm:ss:SSS}]", marker.getAbsolutePath(), check() ? "locked" : "unlocked", marker.lastModified());
    }
}
