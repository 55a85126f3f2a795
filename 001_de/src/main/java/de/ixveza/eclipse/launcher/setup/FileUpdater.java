package de.ixveza.eclipse.launcher.setup;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.communication.utils.BasicRequestFactory;
import de.ixveza.eclipse.launcher.updater.Updater;
import de.ixveza.eclipse.launcher.utils.HttpUtils;
import de.ixveza.eclipse.launcher.utils.IOUtils;
import de.ixveza.eclipse.launcher.utils.ProgressCallback;
import de.ixveza.eclipse.launcher.utils.p2.OSGiVersion;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.logging.Level;

/**
 * Abstract base class for updaters handling the download of external downloads
 */
public abstract class FileUpdater {
	/**
	 * These cache the outcome of the last check or download. They are overwritten even when a read
	 * failed, so they may be null.
	 */
	private OSGiVersion lastLocalVersion;
	private OSGiVersion lastRemoteVersion;
	private long lastUpdateCheck;
	
	/** The launcher */
	protected final Launcher launcher;
	/** base URL to download from */
	protected final String downloadBaseUrl;

	/**
	 * Constructor
	 * @param launcher the launcher
	 * @param downloadBaseUrl base URL to download file
	 */
	public FileUpdater(Launcher launcher, String downloadBaseUrl) {
		this.launcher = launcher;
		this.downloadBaseUrl = downloadBaseUrl;
	}

	/**
	 * @return base download URL
	 */
	public String getDownloadBaseUrl() {
		return downloadBaseUrl;
	}
	
	/**
	 * Get the name of the file containing the build timestamp of the last download
	 * @return file in {@link #getDownloadBaseDir()}
	 */
	protected String getBuildIdFilename() {
		// Example: "tool.jar" gives "tool.jar.build", stored next to the downloaded file.
		return getDownloadFilename() + ".build";
	}

	/**
	 * Get the name of the download file.
	 * @return file in {@link #getDownloadBaseDir()}
	 */
	protected abstract String getDownloadFilename();
	
	/**
	 * Get the remote {@link #getBuildIdFilename()} version.
	 * @return the remote version; <code>null</code> if there was an error reading it.
	 */
	public OSGiVersion checkRemoteVersion() {
		// The local version is read first so that the remote request can include it.
		return checkRemoteVersion(checkLocalVersion());
	}

	/**
	 * Get the remote {@link #getBuildIdFilename()} version.
	 * @param currentVersion current version (e.g. from recent check)
	 * @return the remote version; <code>null</code> if there was an error reading it.
	 */
	private OSGiVersion checkRemoteVersion(OSGiVersion currentVersion) {
		String buildIdUrl = HttpUtils.append(downloadBaseUrl, getBuildIdFilename());
		try {
			long buildTimeStamp = Updater.getBuildTimeStamp();
			// Sends the launcher build timestamp and the current local version, which may be null.
			return getLauncher().getRequestFactory().createGetRemoteVersionRequest(buildIdUrl, buildTimeStamp, currentVersion).execute();
		} catch (Exception ex) {
			getLauncher().log(Level.SEVERE, "Failed to read remote version at " + buildIdUrl, ex);
			return null;
		}
	}

	/**
	 * Get the local download timestamp.
	 * @return the local build timestamp; <code>null</code> if none of there was an error reading it.
	 */
	public OSGiVersion checkLocalVersion() {
		File buildIdFile = getBuildIdFile();
		try {
			OSGiVersion currentVersion = null;
			// A missing build file gives null without logging; an unreadable one also gives null
			// but is logged.
			if (buildIdFile.isFile()) {
				// Closing the Scanner in readVersion also closes this stream.
				currentVersion = readVersion(new FileInputStream(buildIdFile));
			}
			return currentVersion;
		} catch (Exception ex) {
			getLauncher().log(Level.SEVERE, "Failed to read local installer version at " + buildIdFile.getAbsolutePath(), ex);
			return null;
		}
	}

	/**
	 * @return the launcher
	 */
	public Launcher getLauncher() {
		return launcher;
	}

	/**
	 * Get the base directory for downloads
	 * @return a {@link #getLauncher()} directory
	 */
	protected File getDownloadBaseDir() {
		return getLauncher().getConfiguration().getLocalDataDirectory();
	}

	
	/**
	 * Get the local downloaded file
	 * @return a {@link #getDownloadBaseDir()} file
	 */
	protected File getLocalFile() {
		return new File(getDownloadBaseDir(), getDownloadFilename());
	}

	/**
	 * Get the local {@link #getBuildIdFilename()} file
	 * @return a {@link #getDownloadBaseDir()} file
	 */
	protected File getBuildIdFile() {
		return new File(getDownloadBaseDir(), getBuildIdFilename());
	}

	/**
	 * @param inputStream input stream of an {@link #getBuildIdFile()}
	 * @return the version read from the input stream
	 */
	private OSGiVersion readVersion(InputStream inputStream) {
		try (Scanner scanner = new Scanner(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
			// Only the first whitespace-delimited token is used. An empty file throws
			// NoSuchElementException, which checkLocalVersion turns into null.
			String versionString = scanner.next();
			return new OSGiVersion(versionString);
		}
	}
	
	/**
	 * Returns the updater version from the last local {@link #checkLocalVersion()}.
	 */
	public OSGiVersion getLastLocalVersion() {
		return lastLocalVersion;
	}
	
	/**
	 * Returns the updater version from the last {@link #checkRemoteVersion()}.
	 */
	public OSGiVersion getLastRemoteVersion() {
		return lastRemoteVersion;
	}
	
	/**
	 * Returns the timestamp of the last check in milliseconds since the epoch.
	 */
	public long getLastUpdateCheck() {
		return lastUpdateCheck;
	}
	
	/**
	 * Checks if there is an update available.
	 */
	public OSGiVersion checkForUpdates() throws IOException {
		// The timestamp is taken before the network call, so it marks the start of the check.
		long checkTimestamp = System.currentTimeMillis();
		OSGiVersion currentVersion = checkLocalVersion();
		OSGiVersion remoteVersion = checkRemoteVersion(currentVersion);
		lastLocalVersion = currentVersion;
		lastRemoteVersion = remoteVersion;
		lastUpdateCheck = checkTimestamp;
		// With no local version, any remote version counts as an update; with no remote version,
		// none does. Example: local 1.0.0 and remote 1.1.0 return 1.1.0; an equal or older remote
		// version returns null.
		if (currentVersion == null) {
			return remoteVersion;
		} else if (remoteVersion == null) {
			return null;
		} else {
			return (currentVersion.compareTo(remoteVersion) < 0) ? remoteVersion : null;
		}
	}

	/**
	 * Check if local file exists and can be read.
	 * @return <code>true</code> if the file exists
	 */
	protected boolean checkExistsLocally() {
		// The local file counts only if its build file can also be read.
		return (getLocalFile().exists()) && (checkLocalVersion() != null);
	}

	/**
	 * Check if already downloaded and re-download if necessary.
	 * The download results in an updated version.
	 * @return the new version; <code>null</code> if no download was necessary
	 * @throws IOException
	 */
	public OSGiVersion update() throws IOException {
		boolean needsUpdate = needsUpdate();
		if (needsUpdate) {
			return download();
		} else {
			return null;
		}
	}

	/**
	 * Download the updater and update all timestamps.
	 * @return the local version after the download
	 * @throws IOException
	 */
	public OSGiVersion download() throws IOException {
		File downloadDir = getLocalFile().getParentFile();
		if (downloadDir != null) {
			downloadDir.mkdirs();
		}
		preDownload();
		long checkTimestamp = System.currentTimeMillis();
		Setup.ReusableProgressCallback progressCallback = createDownloadProgress();
		File downloadFile = doDownload(progressCallback);
		// The build file is fetched after the main file. If the main download fails, the old build
		// record stays; if this step fails, its file is removed and the next check forces a
		// download.
		downloadBuildId();
		postDownload(downloadFile, progressCallback);
		// Both cached versions are set to the new local version, so an immediate check sees no
		// difference.
		OSGiVersion newVersion = checkLocalVersion();
		lastLocalVersion = newVersion;
		lastRemoteVersion = newVersion;
		lastUpdateCheck = checkTimestamp;
		return newVersion;
	}

	/**
	 * Called before {@link #doDownload(ReusableProgressCallback)}.
	 * Does nothing in this implementation.
	 */
	protected void preDownload() throws IOException {
		// nothing to do by default
	}

	/**
	 * Called after {@link #doDownload(ReusableProgressCallback)}.
	 * Does nothing in this implementation.
	 * @param downloadFile 
	 * @param progressCallback 
	 */
	protected void postDownload(File downloadFile, Setup.ReusableProgressCallback progressCallback) throws IOException {
		// nothing to do by default
	}

	/**
	 * Download {@link #getBuildIdFile()}
	 * @throws IOException
	 */
	protected void downloadBuildId() throws IOException {
		ProgressCallback callback = createDownloadBuildIdProgress();
		// Joins with exactly one slash. Example: "base" and "base/" both give
		// "base/tool.jar.build".
		String url = downloadBaseUrl + (downloadBaseUrl.endsWith("/") ? getBuildIdFilename() : "/" + getBuildIdFilename());
		File localFile = getBuildIdFile();
		downloadFile(url, localFile, callback);
	}

	/**
	 * Create the progress callback for download build Id
	 * @return <code>null</code>
	 */
	protected ProgressCallback createDownloadBuildIdProgress() {
		// Subclasses override this to report progress; null means no reporting.
		return null; // default no callback
	}

	/**
	 * Download the file using a {@link ReusableProgressCallback}.
	 * @param progressCallback 
	 * @return downloaded file
	 * @throws IOException
	 */
	protected File doDownload(Setup.ReusableProgressCallback progressCallback) throws IOException {
		String url = HttpUtils.append(downloadBaseUrl, getDownloadFilename());
		File localFile = getDownloadFile();
		downloadFile(url, localFile, progressCallback);
		return localFile;
	}

	/**
	 * Get the file to download to.
	 * @return {@link #getLocalFile()}
	 * @throws IOException
	 */
	protected File getDownloadFile() throws IOException {
		return getLocalFile();
	}

	/**
	 * Create the download progress callback for {@link #downloadFile(String, File, ProgressCallback)}.
	 * @return <code>null</code>
	 */
	protected Setup.ReusableProgressCallback createDownloadProgress() {
		// Subclasses override this to report progress; null means no reporting.
		return null; // default no callback
	}

	/**
	 * Download a file; also takes care of cleanup in case of {@link IOException} or {@link RuntimeException}.
	 * @param url file URL download from
	 * @param localFile local file
	 * @param callback download progress
	 * @throws IOException
	 */
	protected void downloadFile(String url, File localFile, ProgressCallback callback) throws IOException {
		ProgressCallback currentProgress = callback;
		try {
			getCommunication().createDownloadToFileRequest(url, localFile, false, currentProgress).execute();
			// Cleared on success, so the finally block reports aborted only when the request
			// threw.
			currentProgress = null; //do not sent aborted below
		}catch(RuntimeException | IOException ex) {
			// Removes a partially written file before rethrowing. Errors are not caught here, so
			// they skip cleanup but still trigger aborted.
			cleanupFailedDownload(localFile);
			throw ex;
		}
		finally {
			if(currentProgress != null) {
				currentProgress.aborted();
			}
		}
	}

	/**
	 * remove the recursively localFile file if it exists
	 * @param localFile
	 */
	protected void cleanupFailedDownload(File localFile) {
		if(localFile.exists()) {
			IOUtils.get().deleteRecursive(localFile);
		}
	}

	/**
	 * Checks if a download is necessary using {@link #getLocalFile()} and
	 * the time-stamp of the last time the remote file changed.
	 *
	 * @return <code>true</code> if there is a newly available file
	 */
	protected boolean needsUpdate() throws IOException {
		// A missing or unreadable local copy forces a download without contacting the server.
		if (!checkExistsLocally()) {
			return true;
		}

		 // A failed remote check returns null, so no download happens.
		 OSGiVersion newVersion = checkForUpdates();
		 return newVersion != null;
	}
	
	protected BasicRequestFactory getCommunication() {
		return getLauncher().getRequestFactory();
	}

}
