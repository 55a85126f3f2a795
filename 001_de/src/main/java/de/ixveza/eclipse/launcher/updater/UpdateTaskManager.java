package de.ixveza.eclipse.launcher.updater;

import de.ixveza.eclipse.launcher.ApplicationInterface;
import de.ixveza.eclipse.launcher.behavior.Configuration;
import de.ixveza.eclipse.launcher.tasks.ProgressCallback;
import de.ixveza.eclipse.launcher.utils.Commons;
import de.ixveza.eclipse.launcher.utils.OSUtils;
import de.ixveza.eclipse.launcher.utils.SecurityHelper;
import de.ixveza.platform.commons.MarkerFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;

abstract public class UpdateTaskManager {

	/**
	 * A new UpdateTask is created on every run because a FutureTask runs only once.
	 */
	public class UpdateRunner implements Runnable {

		@Override
		public void run() {
			getApplication().start(new UpdateTask(), false);
		}
	}

	protected final class UpdateTask extends FutureTask<Void> {

		public UpdateTask() {
			super(new UpdateCallable<Void>());
		}
	}

	/**
	 * @return true, if the launcher is up to date (and no update available)
	 */
	public boolean isUpToDate() {
		return uptoDate;
	}

	/**
	 * Callable that checks for an update for the launcher. The callable
	 * can be used as a background task.
	 *
	 */
	public class UpdateCallable<V>
			implements
			Callable<V> {
		@Override
		public V call() throws Exception {
			// A timestamp of zero or less means the local build is unknown, so no comparison with
			// the remote build is made.
			if (Updater.getBuildTimeStamp() > 0) {
				downloadNowIfAvailable();
			}
			else {
				application.log(Level.INFO, "Skip update check as local version is unknown."); //$NON-NLS-1$
			}
			return null;
		}
	};

	private final ApplicationInterface application;

	File localExecutableArchive;
	protected File localUpdaterFile;
	protected boolean updateReadyToBeApplied;

	private String updateUrlPrefix;

	private boolean uptoDate;

	public UpdateTaskManager(ApplicationInterface application, String updateUrlPrefix) {
		// A null application is rejected. A null prefix is replaced by the configured default.
		if (application == null)
			throw new IllegalArgumentException("application cannot be null");
		this.application = application;
		this.updateUrlPrefix = updateUrlPrefix == null ? Configuration.getDefaultUpdateSiteUrlPrefix()
				: updateUrlPrefix;
	}

	/**
	 * Reads a timestamp in milliseconds from the given stream and closes it.
	 *
	 * @param in
	 * @return
	 */
	public Date readTimestamp(InputStream in) {
		// The first whitespace-separated token is parsed as milliseconds. An empty stream throws
		// NoSuchElementException and a non-numeric token throws NumberFormatException, and
		// downloadNowIfAvailable catches both. Closing the scanner also closes the stream.
		Scanner scanner = new Scanner(in);
		try {
			return new Date(Long.valueOf(scanner.next()).longValue());
		}
		finally {
			scanner.close();
		}
	}

	public void schedule() {
		application.start(new UpdateTask(), false);
	}

	public ApplicationInterface getApplication() {
		return this.application;
	}

	/**
	 * Perform update for self
	 *
	 * @param showWindowAfterUpdate
	 *        trigger launcher to show its window after update (used for manual
	 *        update)
	 *
	 * @return true, if starting the update process was successfully initiated
	 */
	public abstract boolean performAutoUpdate(boolean showWindowAfterUpdate);

	/**
	 * Get the URL where the Updater can be downloaded from.
	 *
	 * @param updater
	 *            Whether the URL is for the updater
	 * @return The URL prefix
	 */
	public String getDownloadUrlPrefix(boolean updater) {
		// With updater true this builds "ixveza-eclipse-launcher-updater-" plus the platform
		// suffix. Callers append ".build" or the archive extension.
		final StringBuilder filename = new StringBuilder();
		filename.append("ixveza-eclipse-launcher-");
		if (updater) {
			filename.append("updater-");
		}
		filename.append(OSUtils.get().getPlatformFilenameSuffix());

		return Commons.getPathWithEndingSlash(updateUrlPrefix) + filename.toString();
	}

	/**
	 * Will check whether an update for executable is present and if it is, it
	 * will be downloaded
	 */
	public void downloadNowIfAvailable() {
		String urlPrefix = getDownloadUrlPrefix(true);

		String extension = OSUtils.get().getExecutableArchiveExtension();
		String url = urlPrefix + extension;

		try {
			// Read _remote_ timestamp
			Date remoteDate = remoteDate(urlPrefix);
			// Read _local_ timestamp
			Date localDate = new Date(Updater.getBuildTimeStamp());
			application.log(
					Level.INFO,
					"Updater available from " + remoteDate + " while local version is from " + localDate); //$NON-NLS-1$
			// Only a strictly newer remote build counts. Equal or older marks the launcher as up
			// to date.
			if (remoteDate.after(localDate)) {
				localExecutableArchive = Updater.getExecutableJarFileOfProcess();
				File localBuildFile = new File(application.getRoamingDataDirectory(), "update.build"); //$NON-NLS-1$
				boolean downloadUpToDate;
				try {
					// check whether the already downloaded update matches the remote version
					Date localDownloadDate = readTimestamp(new FileInputStream(localBuildFile));
					downloadUpToDate = localDownloadDate.equals(remoteDate);
				}
				catch (IOException | NoSuchElementException | NumberFormatException e) {
					downloadUpToDate = false;
				}

				localUpdaterFile = new File(application.getRoamingDataDirectory(), "update" //$NON-NLS-1$
						+ extension);
				if (!downloadUpToDate) {
					downloadAndCheck(url, localUpdaterFile);
					// Written only after both the download and the signature check succeeded, so a
					// failed check is never recorded as matching the remote build.
					try (FileWriter writer = new FileWriter(localBuildFile)) {
						writer.append(String.valueOf(remoteDate.getTime()));
					}
				}
				else {
					application.log(Level.INFO, "Update already downloaded."); //$NON-NLS-1$
				}
				// Only reached when no exception occurred above, so any failure leaves the flag
				// unchanged.
				updateReadyToBeApplied = true;
			}
			else {
				uptoDate = true;
			}

		}
		catch (NoSuchElementException e) {
			application.log(Level.SEVERE, "Failed to find version of updater " + url, e); //$NON-NLS-1$
		}
		catch (NumberFormatException e) {
			application.log(Level.SEVERE, "Failed to read version of updater " + url, e); //$NON-NLS-1$
		}
		catch (CertificateException e) {
			application.log(Level.SEVERE, "Failed to verify updater code signing certificate from " + url, e); //$NON-NLS-1$
		}
		catch (IOException e) {
			application.log(Level.SEVERE, "Failed to receive updater at " + url, e); //$NON-NLS-1$
		}
	}

	/**
	 * The build date of the update on the server.
	 */
	protected Date remoteDate(String urlPrefix) throws IOException {
		// The local build timestamp is sent as a query parameter. The response body carries
		// the remote timestamp.
		URLConnection connection =
				getApplication()
						.getCommunication()
						.connect(
								"GET", //$NON-NLS-1$
								urlPrefix + ".build",
								"build=" + Updater.getBuildTimeStamp()); //$NON-NLS-1$
		return readTimestamp(connection.getInputStream());
	}

	/**
	 * Downloads while holding a lock marker beside the destination file, so two downloads do not
	 * write the same file.
	 */
	public void downloadAndCheck(String url, File destinationFile)
			throws IOException,
			CertificateException {
		try (MarkerFile downloadLock = MarkerFile.lock(destinationFile, false, -1)) {
			internalDownloadAndCheck(url, destinationFile, downloadLock);
		}
	}

	/**
	 * The signature is checked after the download. Any exception from the check propagates, so the
	 * caller does not mark the update ready. The lock is touched as the download progresses.
	 */
	protected void internalDownloadAndCheck(String url, File destinationFile, MarkerFile downloadLock)
			throws IOException,
			CertificateException {
		getApplication().getCommunication().download(
				url + "?profilesclient", //$NON-NLS-1$
				destinationFile,
				false,
				new ProgressCallback() {
					@Override
					public void progress(double percentage, String task) {
						// keeps the lock from looking stale while the download runs
						try {
							downloadLock.touch();
						}
						catch (IOException e) {
							application.log(Level.FINE, "Failed to touch download lock", e); //$NON-NLS-1$
						}
					}
				});
		SecurityHelper.get().checkSignedJar(destinationFile, "Example Vendor Ltd"); //$NON-NLS-1$
	}

}
