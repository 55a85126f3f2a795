package de.ixveza.eclipse.launcher.utils;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.LogManager;
import de.ixveza.eclipse.launcher.Messages;
import de.ixveza.eclipse.launcher.model.LocalEclipseInstallation;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.updater.Updater;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

/**
 * Gathers, moves, filters and deletes log files for error reports.
 */
public final class LogFiles {
	
	private LogFiles() {}
	
	/**
	 * @return the folder of the executable jar of this process,
	 *         or the current folder if there is none.
	 */
	public static File getExecutableFolder() throws IOException {
		return Updater.getExecutableJarFileOfProcess() != null ? Updater.getExecutableJarFileOfProcess().getParentFile() : new File("."); //$NON-NLS-1$
	}
	
	/**
	 * Creates a new, uniquely named log file for the given process in the log directory.
	 */
	public static File createProcessLogFile(String processName) {
		File baseDir = getLogDir();
		
		// Starts from the current time in seconds and counts up until createNewFile succeeds. Two
		// processes of the same name started in the same second get ids N and N+1.
		long id = System.currentTimeMillis() / 1000;
		while (true) {
			File processLog = new File(baseDir, "ixveza-eclipse-process-" + processName + "-" + id + ".log"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			try {
				if (processLog.createNewFile()) {
					return processLog;
				}
			} catch (IOException e) {
				// The file could not be created at all, so a differently named one would fail as well
				throw new IllegalStateException(e);
			}
			
			id++;
		}
	}
	
	public static File getLogDir() {
		return new File(System.getProperty("java.io.tmpdir")); //$NON-NLS-1$
	}
	
	public static List<File> collectLogFiles(Launcher launcher) {
		List<File> logFiles = new ArrayList<File>();
		File logFileDir = new File(System.getProperty("java.io.tmpdir")); //$NON-NLS-1$
		
		// Lock files ending in "lck" are left out, even when they share the log file name prefix.
		logFiles.addAll(Arrays.asList(logFileDir.listFiles(new FilenameFilter() {
			private final String logFileName = LogManager.get().getLogFileName();
			
			@Override
			public boolean accept(File dir, String name) {
				return !name.endsWith("lck") && name.startsWith(logFileName); //$NON-NLS-1$
			}
		})));
		
		try {
			File executableFolder = getExecutableFolder();
			
			File launch4jLog = new File(executableFolder, "launch4j.log"); //$NON-NLS-1$
			if (launch4jLog.isFile()) {
				logFiles.add(launch4jLog);
			}
			
			// Crash logs are moved out of the executable folder first. The scan of the roaming
			// data directory below then lists them once, at their new place.
			List<File> crashLogs = collectCrashLogs();
			moveCrashLogs(crashLogs, launcher);
			
			// Find crash logs in the application data directory
			collectCrashLogs(logFiles, launcher.getRoamingDataDirectory());
			
			// Add process logs
			collectProcessLogs(logFiles);
			
			// Collect all setup logs
			for (Profile profile : launcher.getModel().getProfiles()) {
				LocalEclipseInstallation installation = profile.getLocalEclipseInstallation();
				String installationLocation = installation == null ? null : installation.getLocation();
				if (installationLocation != null) {
					File setupLog = new File(installationLocation, "configuration/org.eclipse.oomph.setup/setup.log"); //$NON-NLS-1$
					if (setupLog.isFile()) {
						logFiles.add(setupLog);
					}
				}
			}
			
			File setupDir = new File(launcher.getConfiguration().getSetupDirectory(), "Setup"); //$NON-NLS-1$
			
			File setupWorkspaceDir = new File(setupDir, "configuration"); //$NON-NLS-1$
			
			// Add some logs from setup and setup workspace
			collectEclipseLogs(logFiles, setupDir);
			collectWorkspaceLogs(logFiles, setupWorkspaceDir);
		} catch (IOException e) {
			launcher.showInternalError(Messages.getString("ErrorReportPage.InternalErrorIOErrorComposeLogFiles"), e); //$NON-NLS-1$
		}
		
		// Runs even after an IOException, so whatever was collected is still cut down by age and
		// emptiness.
		filterLogFiles(logFiles, launcher);
		
		return logFiles;
	}
	
	public static List<File> collectWorkspaceLogs(File workspacePath) {
		List<File> logFiles = new ArrayList<>();
		
		collectWorkspaceLogs(logFiles, workspacePath);
		
		return logFiles;
	}
	
	private static void collectWorkspaceLogs(List<File> logFiles, File workspacePath) {
		File metadataDir = new File(workspacePath, ".metadata"); //$NON-NLS-1$
		
		File[] workspaceLogs = metadataDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				String filename = file.getName().toLowerCase();
				// Case-insensitive. Accepts the plain .log plus names starting with .bak_ and
				// ending with .log.
				return file.isFile() && (".log".equals(filename) || filename.startsWith(".bak_") && filename.endsWith(".log")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			}
		});
		if (workspaceLogs != null && workspaceLogs.length > 0) {
			logFiles.addAll(Arrays.asList(workspaceLogs));
		}
	}
	
	/**
	 * Eclipse tracing output of a workspace: .metadata/trace.log and its backups such as
	 * trace.bak_0.log.
	 */
	public static List<File> collectTracingLogs(File workspacePath) {
		List<File> logFiles = new ArrayList<>();
		File[] traceLogs = new File(workspacePath, ".metadata").listFiles(new FileFilter() { //$NON-NLS-1$
			@Override
			public boolean accept(File file) {
				String filename = file.getName().toLowerCase();
				return file.isFile() && filename.startsWith("trace") && filename.endsWith(".log"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		});
		if (traceLogs != null) {
			logFiles.addAll(Arrays.asList(traceLogs));
		}
		return logFiles;
	}
	
	public static List<File> collectProcessLogs() {
		List<File> logFiles = new ArrayList<>();
		
		collectProcessLogs(logFiles);
		
		return logFiles;
	}
	
	private static void collectProcessLogs(List<File> logFiles) {
		File baseDir = getLogDir();
		
		File[] eclipseLogs = baseDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				String filename = file.getName().toLowerCase();
				return file.isFile() && filename.startsWith("ixveza-eclipse-process-") && filename.endsWith(".log"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		});
		if (eclipseLogs != null && eclipseLogs.length > 0) {
			logFiles.addAll(Arrays.asList(eclipseLogs));
		}
	}
	
	private static void addLatest(List<File> logFiles, File[] logs, int count) {
		addLatest(logFiles, Arrays.asList(logs), count);
	}
	
	private static void addLatest(List<File> logFiles, List<File> logs, int count) {
		Collections.sort(logs, new Comparator<File>() {
			@Override
			public int compare(File o1, File o2) {
				if (o1 == o2) {
					return 0;
				}
				
				if (o1.length() == 0 && o2.length() > 0) {
					return 1;
				}
				
				if (o2.length() == 0 && o1.length() > 0) {
					return -1;
				}
				
				return -Long.compare(o1.lastModified(), o2.lastModified());
			}
		});
		
		for (int i = 0; i < logs.size() && i < count; i++) {
			logFiles.add(logs.get(i));
		}
	}
	
	public static List<File> collectEclipseLogs(File eclipseFolder) {
		List<File> logFiles = new ArrayList<>();
		
		collectEclipseLogs(logFiles, eclipseFolder);
		
		return logFiles;
	}
	
	private static void collectEclipseLogs(List<File> logFiles, File eclipseFolder) {
		File configurationDir = new File(eclipseFolder, "configuration"); //$NON-NLS-1$
		
		File setupLog = new File(configurationDir, "org.eclipse.oomph.setup/setup.log"); //$NON-NLS-1$
		if (setupLog.isFile()) {
			logFiles.add(setupLog);
		}
		
		File[] startupLogs = configurationDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				String filename = file.getName().toLowerCase();
				// Accepts only names of exactly 13 digits followed by .log.
				return file.isFile() && filename.endsWith(".log") && filename.length() == 17 && filename.matches("^\\d+\\.log$"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		});
		if (startupLogs != null && startupLogs.length > 0) {
			logFiles.addAll(Arrays.asList(startupLogs));
		}
	}
	
	/**
	 * @return the Oomph setup log of an Eclipse installation, or null if there is none.
	 */
	public static File collectEclipseOomphSetupLog(File eclipseFolder) {
		File setupLog = new File(eclipseFolder, "configuration/org.eclipse.oomph.setup/setup.log"); //$NON-NLS-1$
		return setupLog.isFile() ? setupLog : null;
	}
	
	/**
	 * @return the backup of a profile's Oomph setup log in the log directory
	 *         (ixveza-eclipse-setup-&lt;profileId&gt;.log), or null if there is none.
	 */
	public static File collectEclipseOomphSetupLogBackup(String profileId) {
		File setupLog = new File(getLogDir(), "ixveza-eclipse-setup-" + profileId + ".log"); //$NON-NLS-1$ //$NON-NLS-2$
		return setupLog.isFile() ? setupLog : null;
	}
	
	public static List<File> collectCrashLogs() throws IOException {
		List<File> logFiles = new ArrayList<>();
		
		collectCrashLogs(logFiles, getExecutableFolder());
		
		return logFiles;
	}
	
	public static boolean collectNewCrashLogs(Launcher launcher) throws IOException {
		List<File> logFiles = new ArrayList<>();
		
		File executableFolder = getExecutableFolder();
		collectCrashLogs(logFiles, executableFolder);
		
		// Also returns false when the executable folder is the roaming data directory, because
		// nothing would be moved.
		if (logFiles.isEmpty() || executableFolder.equals(launcher.getRoamingDataDirectory())) {
			return false;
		}
		
		moveCrashLogs(logFiles, launcher);
		
		return true;
	}
	
	private static void collectCrashLogs(List<File> logFiles, File executableFolder) throws FileNotFoundException {
		// See if there are any crash logs in this directory that can be attributed to
		// the vm running the Launcher
		File[] errFiles = executableFolder.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				String name = file.getName().toLowerCase();
				return name.startsWith("hs_err_pid") && name.endsWith(".log"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		});
		
		for (File file : errFiles) {
			Scanner scanner = new Scanner(file);
			// The \A delimiter makes next() return the whole file as one token.
			scanner.useDelimiter("\\A"); //$NON-NLS-1$
			// Only hs_err files mentioning the Launcher class are taken, so crash logs of other
			// JVMs in the same folder are left alone.
			boolean isByLauncher = scanner.hasNext() && scanner.next().contains("de.ixveza.eclipse.launcher.Launcher"); //$NON-NLS-1$
			scanner.close();
			
			if (isByLauncher) {
				logFiles.add(file);
			}
		}
	}
	
	public static void moveCrashLogs(List<File> crashLogs, Launcher launcher) {
		File targetFolder = launcher.getRoamingDataDirectory();
		
		ListIterator<File> i = crashLogs.listIterator();
		while (i.hasNext()) {
			File file = i.next();
			
			File fileInAppDir = new File(targetFolder, file.getName());
			// Files already in the target folder stay where they are.
			if (file.equals(fileInAppDir)) {
				continue;
			}
			
			Launcher.LOGGER.info("Found new crash log " + file.getAbsolutePath() + ", moving it to " + fileInAppDir.getAbsolutePath() + "."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			try {
				IOUtils.get().fileCopy(file, fileInAppDir);
				// The list entry is switched to the copy before the source is deleted. Callers
				// therefore see the new location even when the deletion then fails.
				i.set(fileInAppDir);
				
				if (!file.delete()) {
					throw new IOException("Failed to delete " + file.getAbsolutePath() + "."); //$NON-NLS-1$ //$NON-NLS-2$
				}
			} catch (IOException e) {
				launcher.showMessage(MessageType.ERROR, Messages.getString("ErrorReportPage.ErrorMoveCrashlogFailed"), file.getName(), file.getParentFile().getAbsolutePath(), fileInAppDir.getParentFile().getAbsolutePath(), e); //$NON-NLS-1$
			}
		}
	}
	
	public static void filterLogFiles(List<File> logFiles, long maxAge) {
		Iterator<File> i = logFiles.iterator();
		while (i.hasNext()) {
			File file = i.next();
			// maxAge is a cutoff in epoch milliseconds. Empty files are dropped whatever their
			// age.
			if (file.length() == 0 || file.lastModified() < maxAge) {
				i.remove();
			}
		}
	}
	
	public static void filterLogFiles(List<File> logFiles, Launcher launcher) {
		long maxLogFileAge = getMaxLogFileAgeForLastError(launcher);
		
		filterLogFiles(logFiles, maxLogFileAge);
	}
	
	/**
	 * Like {@link #filterLogFiles(List, Launcher)}, but the keepLatest newest non-empty files stay
	 * even when they are older than the cutoff.
	 */
	public static void filterLogFiles(List<File> logFiles, int keepLatest, Launcher launcher) {
		List<File> latest = new ArrayList<>();
		addLatest(latest, new ArrayList<>(logFiles), keepLatest);
		filterLogFiles(logFiles, launcher);
		for (File file : latest) {
			if (file.length() > 0 && !logFiles.contains(file)) {
				logFiles.add(file);
			}
		}
	}
	
	/**
	 * Returns the max log file age relative to the last error message.<p>
	 * 
	 * This is used to filter log files relevant to a reported issue.<br>
	 * Returns the last error time or now minus 24h, and then subtracts 24h
	 */
	private static long getMaxLogFileAgeForLastError(Launcher launcher) {
		long lastErrorTime = launcher.getLastErrorTime();
		// -1 means no error was recorded. In that case the cutoff is 48 hours before now;
		// otherwise it is 24 hours before the last error.
		if (lastErrorTime == -1) {
			lastErrorTime = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1);
		}
		
		return lastErrorTime - TimeUnit.DAYS.toMillis(1);
	}
	
	public static void cleanupLogFiles(List<File> logFiles, Launcher launcher, int keepCount) {
		long maxAge = getMaxLogFileAgeForLastError(launcher);
		
		cleanupLogFiles(logFiles, maxAge, keepCount);
	}
	
	/**
	 * Deletes only enough empty or old files to get down to keepCount. With 10 files and keepCount
	 * 7, at most 3 are deleted even if more qualify, and the list order decides which go first.
	 */
	public static void cleanupLogFiles(List<File> logFiles, long maxAge, int keepCount) {
		int size = logFiles.size();
		if (size <= keepCount) {
			return;
		}
		
		Iterator<File> i = logFiles.iterator();
		while (i.hasNext()) {
			File file = i.next();
			if (file.length() == 0 || file.lastModified() < maxAge) {
				i.remove();
				
				if (!file.delete()) {
					// Files that cannot be deleted now are removed when the JVM exits.
					file.deleteOnExit();
				}
				
				if (--size == keepCount) {
					break;
				}
			}
		}
	}
	
}
