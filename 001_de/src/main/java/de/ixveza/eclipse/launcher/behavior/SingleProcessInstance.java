package de.ixveza.eclipse.launcher.behavior;

import com.sun.javafx.runtime.VersionInfo;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.LogManager;
import de.ixveza.eclipse.launcher.communication.HTTPListener;
import de.ixveza.eclipse.launcher.updater.Updater;
import de.ixveza.eclipse.launcher.utils.HttpUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.MappedByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.text.MessageFormat;
import java.util.logging.Level;

public class SingleProcessInstance {

	protected Configuration configuration;
	/**
	 * Static, so every instance in the JVM sees one lock; non-null means this process owns the
	 * lock file and keeps its channel open.
	 */
	protected static FileLock lock;
	private HTTPListener httpListener;
	protected boolean mainMethodInvoked;
	/**
	 * The failure to contact the running launcher, kept until it is shown.
	 */
	protected Exception singleProcessError;

	public SingleProcessInstance(Configuration configuration) {
		this.configuration = configuration;
	}

	public HTTPListener getHttpListener() {
		return this.httpListener;
	}

	/**
	 * Expected order: a first call without a launcher runs the lock check and sets
	 * mainMethodInvoked. A later call with the launcher skips the check and, since nothing was
	 * triggered, starts and publishes the listener. A first call that already has a launcher does
	 * both at once.
	 */
	public boolean triggerSingleProcessInstance(Launcher launcher) {

		boolean triggered;
		if (!this.mainMethodInvoked) {
			triggered = trigger();
		}
		else {
			triggered = false;
		}
		if (launcher != null) {
			if (!triggered) {
				try {
					initHTTPListener(launcher);
					publishHTTPListenerPort(this.httpListener.getPort());
				}
				catch (IOException e) {
					LogManager.get().log(Level.SEVERE, "IOException while initializing single instance facility.", e);
				}
			}
		}
		else {
			this.mainMethodInvoked = true;
		}
		return triggered;
	}

	/**
	 * Hands this start to a running launcher if there is one, without setting up a listener.
	 */
	public boolean triggerSingleProcessInstance() {
		return triggerSingleProcessInstance(null);
	}

	protected boolean publishHTTPListenerPort(int port) throws IOException {
		if (port == -1) {
			return false;
		}
		if (lock != null) {
			FileChannel channel = (FileChannel) lock.acquiredBy();
			// The port goes in bytes 0-3 and HTTP_READY in bytes 4-7, both as big-endian ints, the
			// ByteBuffer default; a second start reads only the port.
			MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0, 8);
			buffer.putInt(port);
			buffer.putInt(HttpUtils.HTTP_READY);
			channel.force(false);
			return true;
		}
		return false;
	}

	public void initHTTPListener(Launcher launcher) throws IOException {
		if (this.httpListener == null) {
			this.httpListener = createHTTPListener(launcher);
		}
	}

	protected HTTPListener createHTTPListener(Launcher launcher) throws IOException {
		return new HTTPListener(launcher);
	}

	private boolean trigger() {
		if (!this.mainMethodInvoked) {
			LogManager.get().log(Level.INFO, MessageFormat.format("Launcher {0} on JavaFX {1} invoked.", Updater.getBuildDescription(), VersionInfo.getRuntimeVersion()));

			// During an update the start counts as handed over, and the lock is never touched.
			if (Updater.isUpdateInProgress()) {
				return true;
			}

			try {
				@SuppressWarnings("resource")
				FileChannel lockChannel = new RandomAccessFile(new File(this.configuration.getRoamingDataDirectory(), this.configuration.getLockFileName()), "rw").getChannel();

				try {
					try {
						lock = lockChannel.tryLock();
					}
					catch (final OverlappingFileLockException e) {
						// lock already held in this JVM; handled like a foreign lock below
					}
					if (lock == null) {
						Launcher.LOGGER.info("Application directory locked - showing existing application window.");

						int port = lockChannel.map(FileChannel.MapMode.READ_WRITE, 0, 4).getInt();

						String profileId = this.configuration.getProfileId();

						URL url;
						if (profileId != null) {
							url = new URL("http://127.0.0.1:" + port + "/launchProfile?profile=" + profileId);
						}
						else {
							url = new URL("http://127.0.0.1:" + port + "/show");
						}
						// Opening the stream sends the GET request; a refused connection throws
						// IOException and is handled below like any other I/O failure.
						url.openStream().close();

						return true;
					}
				}
				finally {
					// The channel stays open only while it holds the lock.
					if (lock == null) {
						lockChannel.close();
					}
				}
			}
			catch (IOException e) {
				LogManager.get().log(Level.SEVERE, "IOException while initializing single instance facility.", e);
				// The start then falls through to the installed-binary check like a start that
				// acquired the lock.
				singleProcessError = e;
			}
		}
		// Reached when the lock was acquired or an IOException occurred. A start handed to the installed launcher
		// leaves the lock to it, which publishes its port there.
		boolean handedOver = Updater.executeInstalledBinary();
		if (handedOver && lock != null) {
			try {
				shutdown();
			}
			catch (IOException e) {
				LogManager.get().log(Level.WARNING, "Failed to release the lock for the installed launcher.", e);
			}
		}
		return handedOver;
	}

	public HTTPListener getHTTPListener() {
		return this.httpListener;
	}

	/**
	 * The static lock is set to null after release, so a second call only logs a warning.
	 */
	public void shutdown() throws IOException {
		if (this.httpListener != null) {
			this.httpListener.stop();
		}
		if (lock != null) {
			LogManager.get().log(Level.FINER, "Releasing lock.");
			@SuppressWarnings("resource")
			Channel lockChannel = lock.acquiredBy();
			lock.release();
			lockChannel.close();
			lock = null;
		}
		else {
			LogManager.get().log(Level.WARNING, "Lock already released on termination.");
		}
	}

}
