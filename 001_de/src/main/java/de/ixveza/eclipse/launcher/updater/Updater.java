/*
 * Updates and installs a launcher archive by copying files within a local data directory, then
 * restarts the copied program as a separate process. An update first tries to copy the downloaded
 * updater straight over the local archive. If that copy fails, it writes the target path into an
 * "update.task" file and starts the updater, which on its next start reads the task in
 * isUpdateInProgress, retries the copy and relaunches the target. Marker files "update.finished"
 * and "update.show" in the same directory carry state between these processes.
 * getAppDataExecutable installs the running archive when its build number is newer, reading the
 * other archive's build through an isolated class loader, and extracts its html folder. Two static
 * fields are shared: the cached installed path and the argument list replayed on every restart.
 */
package de.ixveza.eclipse.launcher.updater;

import de.ixveza.eclipse.launcher.LogManager;
import de.ixveza.eclipse.launcher.tasks.ProgressCallback;
import de.ixveza.eclipse.launcher.utils.IOUtils;
import de.ixveza.eclipse.launcher.utils.OSUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.logging.Level;

public class Updater {

	/**
	 * Parsed by getBuildTimeStamp, where a non-numeric value becomes 0, which the rest of the
	 * class treats as a debug build.
	 */
	private static final String BUILD = "1461661947256";

	/**
	 * Cached installed executable path, filled by getAppDataExecutable and reset to null when
	 * installing fails. getExtractedHtmlFolder falls back to the default path while it is null.
	 */
	private static File appdataExecutable;

	/**
	 * Appended to every command startProcess builds, so a restarted process gets the same options;
	 * null adds nothing.
	 */
	private static List<String> originalArguments;

	/**
	 * Entry point for an in-process update; the log line shows the target build as a date from
	 * getBuildTimeStamp.
	 */
	public static void invoke(String localExecutableArchivePath, String updaterPath) throws IOException {
		LogManager.get().log(Level.INFO, "Invoking updater {0} for {1}.", updaterPath, localExecutableArchivePath);
		LogManager.get().log(Level.INFO, "About to update to version {0}.", new Date(Updater.getBuildTimeStamp()));
		new Updater().updateInProcess(localExecutableArchivePath, updaterPath);
	}

	/**
	 * Throws IllegalArgumentException when the updater path is not a regular file, before anything
	 * is copied.
	 */
	private void updateInProcess(String localExecutableArchivePath, String remoteUpdaterPath) throws IOException {
		File updater = new File(remoteUpdaterPath);
		File localExecutableArchive = new File(localExecutableArchivePath);
		if (updater.isFile()) {
			boolean copySuccess;
			try {
				// Any IOException here, such as a write-locked target, only clears the flag and
				// switches to the separate-process path below.
				IOUtils.get().fileCopy(updater, localExecutableArchive);
				LogManager.get().log(Level.FINEST, "Updater " + updater + " copy to " + localExecutableArchive);
				copySuccess = true;
			} catch (IOException e) {
				copySuccess = false;
			}
			if (copySuccess) {
				LogManager.get().log(Level.INFO, "Copying update over local executable succeeded.");
				// Created before restarting, so the next process can detect the finished update
				// through isHiddenAfterAutoUpdate.
				getFinishedMarkerFile().createNewFile();
				// Removing the html folder makes getAppDataExecutable treat the install as
				// incomplete and re-extract it.
				IOUtils.get().deleteRecursive(getExtractedHtmlFolder());
				// If the installed copy reports exactly this build, the installed binary is
				// started; otherwise, including when it is missing or unreadable (version 0), the
				// freshly copied archive is launched.
				if (readExecutableVersion(getAppDataExecutable()) == getBuildTimeStamp()) {
					executeInstalledBinary();
				} else {
					startProcess(localExecutableArchive, null);
				}
			} else {
				LogManager.get().log(Level.INFO, "Copying update over local executable failed. Starting updater process.");
				// The updater runs as its own process, leaving the task file for it to finish the
				// copy.
				updateCallTemporary(localExecutableArchive.getAbsolutePath(), remoteUpdaterPath);
			}
		} else {
			throw new IllegalArgumentException("File " + remoteUpdaterPath + " does not exist.");
		}
	}

	/**
	 * Builds one of two command layouts. A native executable gets executable, original arguments,
	 * additional arguments, then macOS dock arguments. A plain archive gets java, dock arguments,
	 * "-jar", archive path, then original arguments. Throws IllegalStateException when no Java
	 * runtime can be found.
	 */
	public static Process startProcess(File localExecutableArchive, List<String> additionalArguments) throws IOException {
		File executable = getOSExecutable(localExecutableArchive);
		if (executable != null) {
			List<String> command = new ArrayList<String>();
			command.add(executable.getAbsolutePath());
			if (originalArguments != null) {
				command.addAll(originalArguments);
			}
			if (additionalArguments != null) {
				command.addAll(additionalArguments);
			}
			// prepare mac dock icon
			OSUtils.get().prepareMacDockIcon(executable);
			command.addAll(OSUtils.get().getMacDockArguments());

			LogManager.get().log(Level.INFO, "Restarting process via custom executable {0}.", command);
			return Runtime.getRuntime().exec(command.toArray(new String[0]));
		} else {
			// The java.home system property wins, and JAVA_HOME from the environment is used only
			// if it is absent.
			String javaHomeEnv = System.getProperty("java.home");
			if (javaHomeEnv == null) {
				javaHomeEnv = System.getenv("JAVA_HOME");
			}
			if (javaHomeEnv != null) {
				File jreHome = new File(javaHomeEnv);
				File javaw = new File(jreHome, "bin/javaw.exe");
				// Prefers bin/javaw.exe when that file exists and falls back to bin/java; the
				// isFile check below rejects both if neither exists.
				File javaExecutable = javaw.isFile() ? javaw : new File(jreHome, "bin/java");
				if (javaExecutable.isFile()) {
					String jarFileParameter = localExecutableArchive.getAbsolutePath();
					if (OSUtils.get().IS_OS_WINDOWS) {
						// On Windows only, the archive path is wrapped in double quotes before
						// being passed to Runtime.exec.
						jarFileParameter = '"' + jarFileParameter + '"';
					}
					List<String> command = new ArrayList<String>();
					command.add(javaExecutable.getAbsolutePath());
					// prepare mac dock icon
					OSUtils.get().prepareMacDockIcon(localExecutableArchive);
					command.addAll(OSUtils.get().getMacDockArguments());
					command.add("-jar");
					command.add(jarFileParameter);
					if (originalArguments != null) {
						command.addAll(originalArguments);
					}
					LogManager.get().log(Level.INFO, "Restarting process via java executable " + Arrays.asList(command));
					return Runtime.getRuntime().exec(command.toArray(new String[0]));
				} else {
					throw new IllegalStateException("No Java executable for this platform found to run "
							+ localExecutableArchive.getAbsolutePath());
				}
			} else {
				throw new IllegalStateException("java.home not set!");
			}
		}
	}

	/**
	 * Currently we only support Windows .exe or a separate executable named
	 * "Launch Eclipse" on OSX.
	 */
	private static File getOSExecutable(File localExecutableArchive) {
		// Windows uses the archive itself only when its name ends in ".exe". On macOS the
		// executable is looked up two directories above the archive, so /A/B/c.jar maps to
		// /A/MacOS/… . A null result makes startProcess fall back to launching through Java.
		if (OSUtils.get().IS_OS_WINDOWS && localExecutableArchive.getName().endsWith(".exe")) {
			return localExecutableArchive;
		} else if (OSUtils.get().IS_OS_MAC_OSX) {
			File executable = new File(localExecutableArchive.getParentFile().getParentFile(), "MacOS/Launch Eclipse");
			if (executable.isFile()) {
				return executable;
			}
		}
		return null;
	}

	/**
	 * Replaces the task file's content with the single target path, which isUpdateInProgress later
	 * reads as its first line.
	 */
	private void updateCallTemporary(String localExecutableArchivePath, String updaterPath) throws IOException {
		LogManager.get().log(Level.FINEST, "updateCallTemporary " + localExecutableArchivePath);
		try (FileWriter writer = new FileWriter(getTaskFile())) {
			writer.append(localExecutableArchivePath);
		}
		// clean any old html/ stuff that might be installed in order to detect
		// whether new html stuff has been extracted entirely.
		IOUtils.get().deleteRecursive(getExtractedHtmlFolder());
		// The updater is launched as a separate process so it can overwrite the target once this
		// process no longer holds it.
		startProcess(new File(updaterPath), null);
	}

	/**
	 * Called at startup: reads the target path, deletes the task file before copying and, when
	 * this process is the updater, finishes the update. An empty task file is logged and false is
	 * returned. Failure to delete the task file throws an unchecked exception that is not caught
	 * here.
	 */
	public static boolean isUpdateInProgress() {
		File taskFile = getTaskFile();
		if (taskFile.isFile()) {
			try {
				LogManager.get().log(Level.INFO, "Update in progress.");
				Scanner scanner = new Scanner(taskFile);
				String executableArchiveToUpdatePath;
				try {
					executableArchiveToUpdatePath = scanner.nextLine();
				} finally {
					scanner.close();
				}
				if (!taskFile.delete()) {
					throw new RuntimeException("Failed to remove update information - please remove file " + taskFile);
				}
				File updater = getExecutableJarFileOfProcess();
				File executableArchiveToUpdate = new File(executableArchiveToUpdatePath);
				// When the running archive is the target itself, no copy is attempted and the
				// method returns false.
				if (updater != null && !updater.equals(executableArchiveToUpdate)) {
					new Updater().updateFromTemporary(executableArchiveToUpdate, updater);
					return true;
				}
			} catch (IOException e) {
				LogManager.get().log(Level.SEVERE, "Failed to perform update while starting.", e);
			} catch (NoSuchElementException e) {
				LogManager.get().log(Level.SEVERE, "Failed to read update information while starting.", e);
			}
		}
		return false;
	}

	/**
	 * When classes are loaded from a directory rather than an archive, getLocalJarFile returns
	 * null. The method then tries the build/deploy path relative to the working directory and
	 * returns null if that file is missing too.
	 */
	public static File getExecutableJarFileOfProcess() throws IOException {
		File localJarFile = getLocalJarFile(Updater.class.getResource("Updater.class"));
		if (localJarFile == null) {
			localJarFile = new File("build/deploy/ixveza-eclipse-launcher-" + OSUtils.get().getPlatformFilenameSuffix()
					+ OSUtils.get().getExecutableArchiveExtension());
			if (!localJarFile.isFile()) {
				LogManager.get().log(Level.INFO, "Neither executing nor built jar/exe was found.");
				localJarFile = null;
			}
		}
		return localJarFile;
	}

	private void updateFromTemporary(File executableArchiveToUpdate, File updaterPath) throws IOException {
		// Allows 12 copy attempts with a one-second sleep after each failure except the last. The
		// 12th failure rethrows the IOException, so the wait before giving up is about eleven
		// seconds.
		int tries = 12;
		try {
			while (tries-- > 0) {
				try {
					IOUtils.get().fileCopy(updaterPath, executableArchiveToUpdate);
					break;
				} catch (IOException e) {
					LogManager.get().log(Level.INFO,
							"Failed to write to " + executableArchiveToUpdate.getAbsolutePath() + " - retrying " + tries + " times...");
					if (tries > 0) {
						Thread.sleep(1000);
					} else {
						throw e;
					}
				}
			}
		} catch (InterruptedException e) {
			// If interrupted while waiting, the method returns without creating the marker or
			// restarting anything.
			return;
		}
		getFinishedMarkerFile().createNewFile();
		startProcess(executableArchiveToUpdate, null);
	}

	/**
	 * Both markers are consumed on every call: the finished marker is deleted by the check, and
	 * the show marker is deleted if present. The result is true only when the finished marker was
	 * present and no show marker was removed.
	 */
	public static boolean isHiddenAfterAutoUpdate() {
		File noHideMarker = getShowAfterUpdateMarkerFile();
		boolean isUpdateFinishedMarkerPresent = isFinishedMarkerPresent(true);
		boolean noHideMarkerPresent = noHideMarker.isFile() && noHideMarker.delete();
		return isUpdateFinishedMarkerPresent && !noHideMarkerPresent;
	}

	/**
	 * @return whether the update marker is present, that indicates the update
	 *         has finished and the app has been opened.
	 */
	public static boolean isFinishedMarkerPresent() {
		return isFinishedMarkerPresent(false);
	}

	/**
	 * Counts the marker only if it is a writable file. When deleting, it also requires the delete
	 * to succeed, so a marker that cannot be removed reads as absent.
	 */
	private static boolean isFinishedMarkerPresent(boolean deleteAfterCheck) {
		File marker = getFinishedMarkerFile();
		boolean markerPresent = marker.isFile() && marker.canWrite();
		if (deleteAfterCheck) {
			markerPresent = markerPresent && marker.delete();
		}
		return markerPresent;
	}

	/**
	 * Returns null for any resource that is not reached through a jar connection. The archive name
	 * may contain URL escapes such as "%20", so a UTF-8 decoded path is tried when the raw one is
	 * not a file. FileNotFoundException is thrown if neither works.
	 */
	public static File getLocalJarFile(URL resource) throws IOException {
		File localJarFile = null;
		URLConnection resourceConnection = resource.openConnection();
		if (resourceConnection instanceof JarURLConnection) {
			String path = ((JarURLConnection) resourceConnection).getJarFile().getName();
			localJarFile = new File(path);
			if (!localJarFile.isFile()) {
				try {
					path = URLDecoder.decode(path, "UTF-8");
					File decodedFile = new File(path);
					if (decodedFile.exists()) {
						localJarFile = decodedFile;
					}
				} catch (Exception e) {
					// ignore, checked below
				}
				if (!localJarFile.isFile()) {
					throw new FileNotFoundException(path);
				}
			}
		}
		return localJarFile;
	}

	/**
	 * The task, finished and show files all live in OSUtils' local data directory, which can
	 * differ from the default directory used by retrieveExecutableFromAppData.
	 */
	private static File getTaskFile() {
		return new File(OSUtils.get().getLocalDataDirectory(), "update.task");
	}

	private static File getFinishedMarkerFile() {
		return new File(OSUtils.get().getLocalDataDirectory(), "update.finished");
	}

	public static File getShowAfterUpdateMarkerFile() {
		return new File(OSUtils.get().getLocalDataDirectory(), "update.show");
	}

	/**
	 * Returns 0 when BUILD is not numeric; startInstalledBinaryProcess then refuses to start, and
	 * getBuildDescription prints "debug".
	 */
	public static long getBuildTimeStamp() {
		try {
			return Long.valueOf(BUILD);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static String getBuildDescription() {
		long buildTimeStamp = getBuildTimeStamp();
		String build;
		if (buildTimeStamp > 0) {
			// For a positive value v this yields v followed by "(", the Date text and ")", with no
			// space in between.
			build = buildTimeStamp + "(" + new Date(buildTimeStamp).toString() + ")";
		} else {
			build = "debug";
		}
		return build;
	}

	public static File getAppDataExecutable() throws IOException {
		return getAppDataExecutable(false);
	}

	/**
	 * Always a sibling "html" folder next to the installed executable, using the cached path or
	 * else the default location.
	 */
	public static File getExtractedHtmlFolder() {
		File appdataExecutable = Updater.appdataExecutable;
		if (appdataExecutable == null) {
			appdataExecutable = retrieveExecutableFromAppData();
		}
		return new File(appdataExecutable.getParentFile(), "html");
	}

	/**
	 * Extracts only entries starting with "html/" into an "html-update" staging folder, copies its
	 * html subfolder over the installed one, then deletes the staging folder. On a certificate or
	 * IO failure the html folder is removed, so a later getAppDataExecutable call sees it missing
	 * and reinstalls.
	 */
	private static void extractHtmlFolder(final File appDataExecutable) {
		try {
			File htmlUpdateFolder = new File(appDataExecutable.getParentFile(), "html-update");
			LogManager.get().log(Level.FINEST, "Extract HTML Folder from {0} to {1}", appDataExecutable, htmlUpdateFolder);
			// first extract to html-update
			IOUtils.get().extract(appDataExecutable, htmlUpdateFolder, new ProgressCallback(), new IOUtils.FileFilter() {
				@Override
				public boolean accept(String path) {
					return path.startsWith("html/");
				}
			});
			File sourceHtmlFolder = new File(htmlUpdateFolder, "html");
			File targetHtmlFolder = getExtractedHtmlFolder();
			LogManager.get().log(Level.FINEST, "Copy folder from {0} to {1}", sourceHtmlFolder, targetHtmlFolder);
			IOUtils.get().folderCopy(sourceHtmlFolder, targetHtmlFolder);
			IOUtils.get().deleteRecursive(htmlUpdateFolder);
		} catch (CertificateException | IOException e) {
			LogManager.get().log(Level.SEVERE, "Extracting html failed.", e);
			IOUtils.get().deleteRecursive(new File(appdataExecutable.getParentFile(), "html"));
		}
	}

	/**
	 * Installs the executable to a fixed location that can be used to start the
	 * Eclipse executing. Only replaces the executable if the executable running now
	 * is of the same type (exe/jar/...) as the default. The decision to replace the
	 * executable is decided after comparing the build times. The executable is only
	 * replaced if the executable installed in appdata is older or does not exist at
	 * all.
	 *
	 * @return the path of the application data executable or <code>null</code> if
	 *         the application running now does not have the same type.
	 */
	public static File getAppDataExecutable(boolean forceUpdate) throws IOException {
		OSUtils os = OSUtils.get();
		// Runs the install check only on the first call or when forced; later calls return the
		// cached path.
		if (forceUpdate || appdataExecutable == null) {
			appdataExecutable = retrieveExecutableFromAppData();
			File htmlFolder = getExtractedHtmlFolder();
			// A missing html folder counts as a forced update, so an incomplete install is
			// repaired.
			forceUpdate = forceUpdate ? forceUpdate : !htmlFolder.exists();

			try {
				File currentExecutable = getExecutableJarFileOfProcess();
				LogManager.get().log(Level.FINEST, "getExecutableJarFileOfProcess = ", currentExecutable);

				if (currentExecutable == null) {
					// on most other environments we are probably just a class etc
					return null;
				}
				if (currentExecutable != null && !currentExecutable.getName().endsWith(os.getExecutableArchiveExtension())) {
					// we started from the wrong launcher type
					LogManager.get().log(Level.INFO, "Application executable is not of same type ''{0}'' but named ''{1}''.",
							os.getExecutableArchiveExtension(), currentExecutable.getName());
					return null;
				}

				// When the running archive is already the installed copy and nothing is forced, no
				// version check or copy happens.
				if (forceUpdate || !currentExecutable.equals(appdataExecutable)) {
					long existingVersion = readExecutableVersion(appdataExecutable);
					// Copies unless the installed version is known and at least this build. With
					// installed 100: own build 100 skips, 101 copies. An installed version of 0
					// (missing or unreadable) always copies.
					if (!forceUpdate && existingVersion != 0 && getBuildTimeStamp() <= existingVersion) {
						// no copy since installed app is the same age or younger
						LogManager.get().log(Level.FINE, "Executable at {0} has timestamp {1} which is greater or equal to mine ({2}).",
								appdataExecutable.getAbsolutePath(), existingVersion, getBuildTimeStamp());
					} else {
						LogManager.get().log(Level.INFO, "Installing executable into {0}.", appdataExecutable.getAbsolutePath());
						if (currentExecutable != null) {
							IOUtils.get().fileCopy(currentExecutable, appdataExecutable);
						}
						extractHtmlFolder(appdataExecutable);
					}
				}
			} catch (RuntimeException | IOException e) {
				LogManager.get().log(Level.SEVERE, "Failed to install execuatble.", e);
				appdataExecutable.delete();
				appdataExecutable = null;
				throw e;
			}
		}
		return appdataExecutable;
	}

	/**
	 * @return should return the installed app
	 */
	public static File retrieveExecutableFromAppData() {
		// The file name combines a fixed prefix, the platform suffix and the archive extension
		// inside the default local data directory.
		String localDataDirectory = OSUtils.get().getDefaultLocalDataDirectory().getAbsolutePath();
		return new File(localDataDirectory,
				"ixveza-eclipse-launcher-" + OSUtils.get().getPlatformFilenameSuffix() + OSUtils.get().getExecutableArchiveExtension());
	}

	/**
	 * Returns 0 for a missing file or any load failure, which makes getAppDataExecutable overwrite
	 * it.
	 */
	private static long readExecutableVersion(File executable) {
		long existingVersion;
		if (executable.isFile()) {
			try {
				// A null parent loader makes Updater load from that archive alone rather than from
				// this process, so getBuildTimeStamp reports the other build.
				URLClassLoader urlClassLoader = new URLClassLoader(new URL[] { executable.toURI().toURL() }, null);
				try {
					Class<?> otherUpdaterClass = urlClassLoader.loadClass(Updater.class.getName());
					existingVersion = (Long) otherUpdaterClass.getMethod("getBuildTimeStamp").invoke(null);
				} finally {
					// Closing the loader releases the archive, which may be overwritten right
					// after this check.
					urlClassLoader.close();
				}
			} catch (Throwable e) {
				LogManager.get().log(Level.SEVERE, "Failed to check version of {0} - overwriting it.", executable.getAbsolutePath(), e);
				existingVersion = 0;
			}
		} else {
			existingVersion = 0;
		}
		return existingVersion;
	}

	/**
	 * Installs/Updates the application data executable and pass on the original
	 * arguments.
	 *
	 * @return <code>true</code> if we started the process, <code>false</code> if we
	 *         ignored since the install failed or we we're already running the
	 *         installed app.
	 */
	public static boolean executeInstalledBinary() {
		// True exactly when startInstalledBinaryProcess returned a started process.
		return startInstalledBinaryProcess(null) != null;
	}

	/**
	 * Starts the installed copy only if it exists after install, this is not a debug build, this
	 * runs from an archive and that archive is not the installed copy. Any exception is logged and
	 * null is returned.
	 */
	public static Process startInstalledBinaryProcess(List<String> options) {
		try {
			File currentExecutable = getExecutableJarFileOfProcess();
			File appdataExecutable = getAppDataExecutable();
			if (appdataExecutable != null && getBuildTimeStamp() != 0 && currentExecutable != null
					&& !currentExecutable.equals(appdataExecutable) && appdataExecutable.isFile()) {
				return startProcess(appdataExecutable, options);
			}
			return null;
		} catch (Exception e) {
			LogManager.get().log(Level.SEVERE, "Installing or executing the binary failed.", e);
			return null;
		}
	}

	public static File getLauncherStartExecutableFrom(File appdataExecutable) {
		if (appdataExecutable == null) {
			return null;
		}
		// For /d/x.exe this gives /d/starter-x.exe in the same directory.
		return new File(appdataExecutable.getParent(), "starter-" + appdataExecutable.getName());
	}

	public static File getLauncherLocalUpdateExecutableFrom(File appdataExecutable) {
		if (appdataExecutable == null) {
			return null;
		}
		// Always "update.exe" in the executable's directory, whatever the executable's own name.
		return new File(appdataExecutable.getParent(), "update.exe");
	}

	/**
	 * @return whether the launcher executable and its html folder are installed.
	 * @see {@link #getAppDataExecutable()}
	 */
	public static boolean isLauncherExecutableAvailable() {
		File launcherExecutable = retrieveExecutableFromAppData();
		// Available only when the installed file exists and the html folder is a directory,
		// matching what extractHtmlFolder produces.
		return launcherExecutable != null && launcherExecutable.exists() && Updater.getExtractedHtmlFolder().isDirectory();
	}

	/**
	 * Starts the installed launcher when it is complete. Otherwise it starts the "starter-" file
	 * beside it, marked for deletion when this JVM exits. It returns null when the chosen file is
	 * absent, and any failure is logged with null returned.
	 */
	public static Process startDownloadedBinary(List<String> options) {
		LogManager.get().log(Level.INFO, "startDownloadedBinary");

		try {
			File exec;
			if (Updater.isLauncherExecutableAvailable()) {
				exec = Updater.retrieveExecutableFromAppData();
			} else {
				// we start the update first!
				exec = Updater.getLauncherStartExecutableFrom(Updater.retrieveExecutableFromAppData());
				exec.deleteOnExit();
			}
			if (exec != null && exec.isFile()) {
				return Updater.startProcess(exec, options);
			}
			return null;
		} catch (Throwable e) {
			LogManager.get().log(Level.SEVERE, "Installing or executing the binary failed.", e);
			return null;
		}
	}

	/**
	 * Updater needs to remember what arguments she was started with, such that the
	 * updated version can be started again with the same options.
	 */
	public static void setOriginalArguments(List<String> argList) {
		// Must be set before any restart for startProcess to replay these arguments; null means
		// none are added.
		originalArguments = argList;
	}

}
