/*
 * Hands out one FileLocker per absolute path, held weakly in a static map, and pairs an
 * operating-system FileLock on that file with per-thread reentrant counting. await loops until it
 * gets a lock. It reuses the current lock when the calling thread already holds it or both
 * requests are shared; otherwise it opens the file with RandomAccessFile and tries a FileChannel
 * lock, waiting 250 ms between tries until the timeout. The caller gets a Lock handle whose close
 * or release undoes one hold. When the last holder lets go, the channel lock and the file are
 * closed, and the locker leaves the map once no thread holds it or waits on it. Instance state is
 * guarded by the locker's monitor and the map by the class monitor.
 */
package de.ixveza.eclipse.launcher.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

public class FileLocker
{
	/**
	 * Handle returned by await; close it, for example through try-with-resources, to release the
	 * hold.
	 */
	public interface Lock extends AutoCloseable
	{
		@Override
		void close() throws IOException;

		boolean release() throws IOException;

		boolean isOwner();

		boolean isAcquired();

		FileLocker getFileLocker();
	}

	/**
	 * Records the thread that acquired it; release acts only when called from that thread and only
	 * once, because it then clears owner.
	 */
	private static final class AcquiredLock implements Lock
	{
		private final FileLocker fileLocker;
		private Thread owner = Thread.currentThread();

		AcquiredLock( FileLocker fileLocker )
		{
			super();
			this.fileLocker = fileLocker;
		}

		@Override
		public void close() throws IOException
		{
			release();
		}

		@Override
		public boolean release() throws IOException
		{
			synchronized( fileLocker )
			{
				if( isOwner() )
				{
					owner = null;
					fileLocker.release();
					return true;
				}
				else
					return false;
			}
		}

		@Override
		public boolean isOwner()
		{
			return owner != null && owner == Thread.currentThread();
		}

		@Override
		public boolean isAcquired()
		{
			return isOwner() && fileLocker.hasLock();
		}

		@Override
		public FileLocker getFileLocker()
		{
			return fileLocker;
		}
	}

	/**
	 * Returned when no lock was taken, such as for a path that exists but is not a regular file or
	 * after a timeout; release never touches the locker.
	 */
	private static final class UnacquiredLock implements Lock
	{
		private final FileLocker fileLocker;
		private Thread owner = Thread.currentThread();

		UnacquiredLock( FileLocker fileLocker )
		{
			super();
			this.fileLocker = fileLocker;
		}

		@Override
		public void close() throws IOException
		{
			release();
		}

		@Override
		public boolean release()
		{
			owner = null;
			return false;
		}

		@Override
		public boolean isAcquired()
		{
			return false;
		}

		@Override
		public FileLocker getFileLocker()
		{
			return fileLocker;
		}

		@Override
		public boolean isOwner()
		{
			return owner != null && owner == Thread.currentThread();
		}
	}

	/**
	 * Remembers its map key, so once the locker has been collected, cleanupFileLockers can find
	 * the matching map entry from the queued reference.
	 */
	private static final class FileLockerReference extends WeakReference<FileLocker>
	{
		private final String key;

		FileLockerReference( String key, FileLocker referent, ReferenceQueue<? super FileLocker> q )
		{
			super( referent, q );
			this.key = key;
		}

		public String getKey()
		{
			return key;
		}
	}

	/**
	 * Guarded by the FileLocker class monitor; the values are weak references, so a locker that
	 * nothing else refers to can be collected.
	 */
	private static final Map<String, FileLockerReference> fileLockers = new HashMap<>();
	private static final ReferenceQueue<FileLocker> collectedFileLockers = new ReferenceQueue<>();

	private final File file;
	/**
	 * How many times the current thread holds the lock; each thread starts at 0.
	 */
	private final ThreadLocal<Integer> reentrantCount = new ThreadLocal<Integer>()
	{
		@Override
		protected Integer initialValue()
		{
			return 0;
		}
	};
	/**
	 * Number of threads with a nonzero reentrant count; together with waitCount it decides when
	 * the instance leaves the map.
	 */
	private int threadLockCount = 0;
	/**
	 * Number of calls currently inside await or awaitRelease.
	 */
	private int waitCount = 0;
	private RandomAccessFile randomAccessFile;
	private FileLock lock;
	/**
	 * Mode of the current lock; a request in the other mode waits for it to be released.
	 */
	private boolean readOnly;

	FileLocker( File file )
	{
		this.file = file;
	}

	public static synchronized FileLocker get( File file )
	{
		FileLocker fileLocker = getExisting( file );

		if( fileLocker == null )
		{
			String k = getLookupKey( file );
			fileLocker = new FileLocker( file );
			// Registered with the queue, so collection of this locker is noticed by the next
			// cleanup.
			fileLockers.put( k, new FileLockerReference( k, fileLocker, collectedFileLockers ) );
		}

		return fileLocker;
	}

	private static synchronized FileLocker getExisting( File file )
	{
		String key = getLookupKey( file );

		FileLockerReference fileLockerRef = fileLockers.get( key );
		FileLocker fileLocker;
		if( fileLockerRef == null )
			fileLocker = null;
		else
			fileLocker = fileLockerRef.get();

		cleanupFileLockers();

		return fileLocker;
	}

	private static String getLookupKey( File file )
	{
		return file.getAbsolutePath();
	}

	private static void cleanupFileLockers()
	{
		FileLockerReference r = (FileLockerReference) collectedFileLockers.poll();
		while( r != null )
		{
			// The identity check keeps a newer reference stored under the same key from being
			// removed.
			if( fileLockers.get( r.getKey() ) == r )
				fileLockers.remove( r.getKey() );

			r = (FileLockerReference) collectedFileLockers.poll();
		}
	}

	public static FileLocker getGlobalWriteLock()
	{
		return null;
	}

	public File getFile()
	{
		return file;
	}

	public synchronized RandomAccessFile getRandomAccessFile()
	{
		return randomAccessFile;
	}

	public synchronized FileChannel getChannel()
	{
		FileLock localLock = lock;
		if( localLock != null && localLock.isValid() )
			return localLock.channel();

		return null;
	}

	public FileLock getLock()
	{
		return lock;
	}

	public boolean isLocked()
	{
		// Read into a local, so the null check and isValid act on the same object even if another
		// thread clears the field in between.
		FileLock localLock = lock;
		return localLock != null && localLock.isValid();
	}

	public synchronized boolean hasLock( boolean readOnly )
	{
		return readOnly == this.readOnly && hasLock();
	}

	public synchronized boolean hasLock()
	{
		if( isLocked() )
		{
			Integer value = reentrantCount.get();
			// True only for a thread that itself holds the lock; any other thread sees false even
			// while the file is locked.
			return value != null && value.intValue() > 0;
		}

		return false;
	}

	// Blocks until the lock can be acquired; release the returned lock when done.
	public synchronized Lock await( boolean readOnly ) throws IOException, InterruptedException
	{
		// -1 means no timeout throughout this class.
		return await( -1, TimeUnit.MILLISECONDS, readOnly );
	}

	public synchronized Lock await( long timeout, TimeUnit unit, boolean readOnly ) throws IOException, InterruptedException
	{
		// Counted as a waiter for the whole call, so checkReleaseInstance does not drop this
		// instance from the map while it waits.
		incrementWaitCount();
		try
		{
			long millis = unit.toMillis( timeout );
			return doAwait( millis, readOnly );
		}
		finally
		{
			decrementWaitCount();
		}
	}

	private Lock doAwait( long timeout, boolean readOnly ) throws IOException, InterruptedException
	{
		// -1 stays "no deadline"; any other value becomes an absolute time, for example a timeout
		// of 1000 at time T gives T+1000.
		long end = timeoutTime( timeout );

		while( !timedOut( end ) )
		{
			Lock reenteredLock = checkAcquiredLock( readOnly, waitTime( end ) );
			if( reenteredLock != null )
				return reenteredLock;

			boolean isFile = file.isFile();
			boolean exists = isFile || file.exists();
			// An existing path that is not a regular file, such as a directory, cannot be locked,
			// so an unacquired handle is returned at once.
			if( exists && !isFile )
				return unacquiredLock();
			else if( !exists && readOnly )
			{
				// Do nothing
			}
			else
			{
				// Reached for an existing file or a write request; mode rw creates a missing file.
				// A missing file with readOnly skips this step because mode r would fail to open
				// it, and the loop retries after the wait.
				Lock acquiredLock = acquireFileLock( readOnly, waitTime( end ) );

				if( acquiredLock != null )
					return acquiredLock;
			}

			// wait frees the monitor for up to 250 ms so that a release in another thread can
			// proceed; the notifyAll in clearLock wakes this thread early.
			wait( 250 );
		}

		return unacquiredLock();
	}

	private static boolean timedOut( long end )
	{
		// timestamp returns -1 only for an end of -1, so without a deadline this is always false.
		return end != -1 && timestamp( end ) >= end;
	}

	private static long timeoutTime( long timeout )
	{
		return ( timeout == -1 ) ? -1 : System.currentTimeMillis() + timeout;
	}

	private static long waitTime( long end )
	{
		// Remaining milliseconds, clamped at 0, so a passed deadline makes the called method give
		// up instead of reading the value as "no timeout".
		return end == -1 ? -1 : Math.max( end - timestamp( end ), 0 );
	}

	private static long timestamp( long end )
	{
		return end == -1 ? -1 : System.currentTimeMillis();
	}

	private Lock acquireFileLock( boolean readOnly, long waitTime ) throws IOException, FileNotFoundException, InterruptedException
	{
		// A shared lock needs only read access, while an exclusive FileChannel lock needs a
		// writable channel.
		RandomAccessFile randomAccessFile = new RandomAccessFile( file, readOnly ? "r" : "rw" );
		try
		{
			Lock acquiredLock = acquireLock( randomAccessFile, readOnly, waitTime );

			if( acquiredLock == null )
				return null;

			this.randomAccessFile = randomAccessFile;
			// Moving the file into the field and nulling the local means the finally block closes
			// it only when no lock was obtained.
			randomAccessFile = null;
			this.readOnly = readOnly;
			return acquiredLock;
		}
		finally
		{
			if( randomAccessFile != null )
				randomAccessFile.close();
		}
	}

	private Lock checkAcquiredLock( boolean readOnly, long waitTime ) throws InterruptedException, IOException
	{
		// Order matters: validity first, then mode, then reentry. In shared mode a thread new to
		// the lock joins it and is counted in threadLockCount; in exclusive mode only the thread
		// that already holds the lock may reenter.
		FileLock localLock = lock;
		if( localLock == null )
			return null;

		if( !localLock.isValid() )
		{
			// Invalidated. Cleanup
			clearLock();
		}
		else if( readOnly != this.readOnly )
		{
			// A request in the other mode cannot use this lock, so it waits up to waitTime for a
			// release, and then the outer loop tries again.
			awaitRelease( waitTime, TimeUnit.MILLISECONDS );
		}
		else if( incrementReentrantCount() || readOnly )
		{
			// This is our own lock - we are reentering
			return acquiredLock();
		}
		else
		{
			// Another thread holds the exclusive lock, so the count just added for this thread is
			// taken back before waiting.
			decrementReentrantCount();
			awaitRelease( waitTime, TimeUnit.MILLISECONDS );
		}

		return null;
	}

	public boolean isReadOnly()
	{
		return readOnly && isLocked();
	}

	public boolean awaitRelease() throws InterruptedException
	{
		return awaitRelease( -1, TimeUnit.MILLISECONDS );
	}

	public synchronized boolean awaitRelease( long timeout, TimeUnit unit ) throws InterruptedException
	{
		incrementWaitCount();
		try
		{
			long millis = unit.toMillis( timeout );
			return doAwaitRelease( millis );
		}
		finally
		{
			decrementWaitCount();
		}
	}

	private void decrementWaitCount()
	{
		waitCount--;
		// A negative count is reset to 0 and reported with IllegalStateException after the release
		// check has run.
		if( waitCount < 0 )
		{
			waitCount = 0;
			checkReleaseInstance();
			throw new IllegalStateException();
		}
		else if( waitCount == 0 )
			checkReleaseInstance();
	}

	private void incrementWaitCount()
	{
		waitCount++;
	}

	private boolean doAwaitRelease( long timeout ) throws InterruptedException
	{
		long end = timeoutTime( timeout );

		FileLock localLock = lock;
		boolean hasValidLock;
		// The field is read again after each wait, because a release in another thread clears it
		// and calls notifyAll.
		for( hasValidLock = localLock != null && localLock.isValid(); hasValidLock; hasValidLock = localLock != null && localLock.isValid() )
		{
			long wait = end == -1 ? -1 : end - System.currentTimeMillis();

			if( end == -1 )
			{
				// With no deadline, waits only for the notifyAll from clearLock.
				wait();
			}
			else if( wait <= 0 )
			{
				break;
			}
			else
			{
				// Capped at 250 ms so the lock is checked again regularly; for example, 600 ms
				// left gives waits of 250, 250 and then 100.
				wait = Math.min( 250, wait );
				wait( wait );
			}

			localLock = lock;
		}

		// True if the lock was cleared or became invalid, false if the deadline passed first.
		return !hasValidLock;
	}

	private Lock acquireLock( RandomAccessFile randomAccessFile, boolean readOnly, long timeout )
			throws IOException, InterruptedException
	{
		long end = timeoutTime( timeout );

		while( randomAccessFile.getFD().valid() && !timedOut( end ) )
		{
			FileLock localLock = null;
			try
			{
				// Locks the whole file from 0 to Long.MAX_VALUE, shared when readOnly; tryLock
				// returns null at once if another program holds a conflicting lock.
				localLock = randomAccessFile.getChannel().tryLock( 0, Long.MAX_VALUE, readOnly );

				if( localLock != null && localLock.isValid() )
				{
					synchronized( localLock )
					{
						lock = localLock;
						incrementReentrantCount();
						// Prevent finally block from releasing it
						localLock = null;

						return acquiredLock();
					}
				}
			}
			catch( OverlappingFileLockException e )
			{
				// Another channel in this JVM holds an overlapping lock, so the loop retries after
				// the wait.
				LogManager.get().log( Level.FINEST,
						"Failed to acquire lock on {0} - already held elsewhere in this VM. Retrying now...", file.getAbsolutePath(), e );
			}
			catch( ClosedChannelException e )
			{
				LogManager.get().log( Level.FINEST,
						"Failed to acquire lock on {0} - channel closed while waiting for lock. Retrying now...", file.getAbsolutePath(), e );
			}
			catch( IOException e )
			{
				LogManager.get().log( Level.FINEST, "Failed to acquire lock on {0} - aborting...", file.getAbsolutePath(), e );
				throw e;
			}
			finally
			{
				// Still non-null only if the lock was not handed over, so the operating-system
				// lock is released rather than left open.
				if( localLock != null )
				{
					localLock.release();
					localLock = null;
				}
			}

			wait( 250 );
		}

		return null;
	}

	private Lock acquiredLock()
	{
		return new AcquiredLock( this );
	}

	private Lock unacquiredLock()
	{
		return new UnacquiredLock( this );
	}

	/**
	 * Returns true when the thread already held the lock and false on its first hold, which also
	 * counts the thread in threadLockCount; a count going from 0 to 1 returns false, and from 1 to
	 * 2 returns true.
	 */
	private boolean incrementReentrantCount()
	{
		Integer value = reentrantCount.get();
		int intValue = value == null ? 0 : value.intValue();
		reentrantCount.set( intValue + 1 );
		if( intValue == 0 )
		{
			threadLockCount++;
			return false;
		}
		else
			return true;
	}

	/**
	 * Returns true only when this thread's count reaches 0 and no other thread still holds the
	 * lock; a thread whose count is already 0 gets false and nothing changes.
	 */
	private boolean decrementReentrantCount()
	{
		Integer value = reentrantCount.get();
		int intValue = value == null ? 0 : value.intValue();
		if( intValue == 0 )
			return false;

		reentrantCount.set( --intValue );

		if( intValue == 0 )
		{
			threadLockCount--;
			return threadLockCount == 0;
		}
		else
			return false;
	}

	private synchronized boolean release() throws IOException
	{
		FileLock localLock = lock;
		boolean wasValid = localLock != null && localLock.isValid();
		// A nested release only lowers the count; the real release happens when the last holding
		// thread lets go, or at once if the lock is no longer valid.
		if( wasValid && !decrementReentrantCount() )
			return false;

		clearLock();

		// While the instance is still in use it stays mapped, and only entries of collected
		// lockers are swept.
		if( !checkReleaseInstance() )
		{
			synchronized( FileLocker.class )
			{
				cleanupFileLockers();
			}
		}

		// Closing the file also closes its channel.
		if( randomAccessFile != null )
			randomAccessFile.close();

		randomAccessFile = null;

		return true;
	}

	private boolean checkReleaseInstance()
	{
		// The instance stays mapped while any thread holds or waits, so concurrent get calls
		// return this same instance and its monitor.
		if( threadLockCount != 0 || waitCount != 0 )
			return false;

		synchronized( FileLocker.class )
		{
			if( getExisting( file ) == this )
				fileLockers.remove( getLookupKey( file ) );
		}

		return true;
	}

	private synchronized void clearLock() throws IOException
	{
		FileLock localLock = lock;
		// Resets only the calling thread's count, and takes that thread out of threadLockCount.
		if( reentrantCount.get() > 0 )
			threadLockCount--;
		reentrantCount.set( 0 );
		lock = null;

		if( localLock != null )
		{
			if( localLock.isValid() )
				localLock.release();
			// Wakes threads waiting in doAwait and doAwaitRelease.
			notifyAll();
		}
	}
}
