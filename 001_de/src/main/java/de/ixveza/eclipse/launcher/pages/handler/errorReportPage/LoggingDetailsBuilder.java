package de.ixveza.eclipse.launcher.pages.handler.errorReportPage;

import com.sun.javafx.runtime.VersionInfo;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.Messages;
import de.ixveza.eclipse.launcher.core.utils.OSUtils;
import de.ixveza.eclipse.launcher.model.LocalEclipseInstallation;
import de.ixveza.eclipse.launcher.model.LocalWorkspace;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.updater.Updater;
import de.ixveza.eclipse.launcher.utils.LogFiles;
import de.ixveza.eclipse.launcher.utils.LogManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

/**
 * This builder provides methods to obtain an error report text based on the contents of the log files.
 */
public class LoggingDetailsBuilder {

	private Launcher launcher;

	/**
	 * Size budget per log file. The Launcher's own log gets the full amount and every other log
	 * gets half.
	 */
	private int maxLengthinKB;

	public LoggingDetailsBuilder(Launcher launcher, int maxLengthinKB) {
		this.launcher = launcher;
		this.maxLengthinKB = maxLengthinKB;
	}

	public LoggingDetailsBuilder(Launcher launcher) {
		this(launcher, 300);
	}

	/**
	 * Returns an error report based only on Launcher logs, ignoring any Eclipse or workspace logs.
	 *
	 * @return the error report text
	 */
	public StringBuilder getLoggingDetails() {
		return getLoggingDetails(null, false);
	}

	/**
	 * Based on the given parameters, this method collects all Launcher and all given Eclipse/workspace log files and
	 * builds an error report text.
	 *
	 * @param detailProfile
	 *            the profile whose Eclipse/workspace logs should be added to the error report; if none is given, only
	 *            the Launcher logs are collected
	 * @param withEclipseDetails
	 *            if <code>false</code>, Eclipse and workspace logs are ignored and only the Launcher logs are collected
	 * @return the error report text
	 */
	public StringBuilder getLoggingDetails(Profile detailProfile, boolean withEclipseDetails) {
		// Report order: last error, environment, log caption, then each log file with its header.
		StringBuilder details = new StringBuilder();
		// first add the last error message...
		addLastError(details);
		addSeparator(details);
		// ...then add general environment information...
		addEnvironmentInfos(details);
		// ...and finally the contents of the log files
		details.append(Messages.getString("ErrorReportPage.DetailsCaptionLogFiles"));
		addSeparator(details);

		List<File> logFiles = LogFiles.collectLogFiles(launcher);
		LogFiles.filterLogFiles(logFiles, launcher);

		// Eclipse and workspace logs are added only when a profile is given and the flag is true.
		if (detailProfile != null && withEclipseDetails) {
			collectEclipseLogs(
					detailProfile.getId(),
					detailProfile.getLocalEclipseInstallation(),
					logFiles);
			collectWorkspaceLogs(logFiles, detailProfile.getLocalWorkspace());
		}

		// A file that cannot be read still leaves its header in the report; the read error is
		// dropped and the loop goes on.
		for (File logFile : logFiles) {
			addLogFileHeader(details, logFile);
			try {
				addLogFileContents(details, logFile);
			} catch (FileNotFoundException ignore) {
				// log files might be deleted when deleting an Eclipse
				// installation or
				// workspace
			} catch (IOException e) {
			}
		}

		return details;
	}

	private void addLogFileContents(StringBuilder details, File logFile)
			throws IOException, FileNotFoundException {
		boolean isLauncherLog = false;
		long maxLength;
		// The Launcher log is recognised by its file name appearing anywhere in the absolute path.
		if (logFile.getAbsolutePath().contains(LogManager.get().getLogFileName())) {
			isLauncherLog = true;
			maxLength = maxLengthinKB * 1024L;
		} else {
			// Integer division: 300 KB gives 150 * 1024 = 153600 bytes, and 301 KB also gives 150
			// KB.
			maxLength = ((maxLengthinKB / 2) * 1024L);
		}
		try (InputStream stream = getLogFileStream(details, logFile, maxLength, isLauncherLog);
				Scanner scanner = new Scanner(stream)) {
			// Runs of CR/LF count as one delimiter, so blank lines are dropped and every line ends
			// with a single \n.
			scanner.useDelimiter("[\r\n]+");
			while (scanner.hasNext()) {
				details.append(scanner.next()).append("\n");
			}
		}
	}

	private static InputStream getLogFileStream(StringBuilder details, File logFile, long maxLength,
			boolean isLauncherLog)
					throws IOException, UnsupportedEncodingException, FileNotFoundException {
		InputStream stream;
		// Only the last maxLength bytes are kept. For example, a 500000-byte file with a
		// 307200-byte limit skips 192800 bytes. A file within the limit is read whole.
		long skip = Math.max(logFile.length() - maxLength, 0);
		if (skip > 0) {
			if (isLauncherLog) {
				stream = skipLauncherLogContent(details, logFile, skip);
			} else {
				stream = skipEclipseLogContent(details, logFile, skip);
			}
		} else {
			stream = new FileInputStream(logFile);
		}
		return stream;
	}

	/**
	 * The caller owns the returned stream and must close it.
	 */
	private static InputStream skipLauncherLogContent(StringBuilder details, File logFile, long skip)
			throws IOException, FileNotFoundException {
		InputStream stream;
		FileInputStream fileInputStream = new FileInputStream(logFile);
		stream = fileInputStream;
		fileInputStream.skip(skip);
		addLogFileSkipInfo(details, skip);
		return stream;
	}

	private static InputStream skipEclipseLogContent(StringBuilder details, File logFile, long skip)
			throws IOException, UnsupportedEncodingException {
		InputStream stream;
		FileInputStream fileInputStream = new FileInputStream(logFile);
		stream = fileInputStream;
		// The session header is copied before the skip, so the start of the file appears even
		// though its body is cut.
		appendEclipseHeader(fileInputStream, details);
		fileInputStream.skip(skip);
		addLogFileSkipInfo(details, skip);
		return stream;
	}

	private static void addLogFileSkipInfo(StringBuilder details, long skip) {
		// No newline follows, so the first kept line continues right after this note.
		details.append("(").append(skip).append(" bytes skipped)");
	}

	private static void addLogFileHeader(StringBuilder details, File logFile) {
		addSeparator(details);
		addSeparator(details);
		details.append(MessageFormat.format(Messages.getString("ErrorReportPage.DetailsCaptionFile"),
				logFile.getAbsolutePath()));
		addSeparator(details);
		addSeparator(details);
	}

	private void collectWorkspaceLogs(List<File> logFiles, LocalWorkspace candidate) {
		File workspaceLocation = (candidate != null) ? candidate.getPath() : null;
		if (workspaceLocation != null) {
			List<File> workspaceLogFiles = LogFiles.collectWorkspaceLogs(workspaceLocation);
			LogFiles.filterLogFiles(workspaceLogFiles, 1, launcher);
			// Removing files already present before adding keeps each file listed once.
			workspaceLogFiles.removeAll(logFiles);
			logFiles.addAll(workspaceLogFiles);
			List<File> workspaceTraceFiles = LogFiles.collectTracingLogs(workspaceLocation);
			LogFiles.filterLogFiles(workspaceTraceFiles, 0, launcher);
			workspaceTraceFiles.removeAll(logFiles);
			logFiles.addAll(workspaceTraceFiles);
		}
	}

	private void collectEclipseLogs(String profileId,
			LocalEclipseInstallation eclipseInstallation, List<File> logFiles) {
		String installationLocation = (eclipseInstallation != null)
				? eclipseInstallation.getLocation() : null;
		if (installationLocation != null) {
			File eclipseFolder = new File(installationLocation);
			List<File> eclipseLogFiles = LogFiles.collectEclipseLogs(eclipseFolder);
			LogFiles.filterLogFiles(eclipseLogFiles, 1, launcher);
			eclipseLogFiles.removeAll(logFiles);
			logFiles.addAll(eclipseLogFiles);
			File setupLog = LogFiles.collectEclipseOomphSetupLog(eclipseFolder);
			// Setup logs may be null or already listed, and are added only otherwise.
			if (setupLog != null && !logFiles.contains(setupLog)) {
				logFiles.add(setupLog);
			}
			// The profile's backup setup log is also added, but only when an installation location
			// exists.
			setupLog = LogFiles.collectEclipseOomphSetupLogBackup(profileId);
			if (setupLog != null && !logFiles.contains(setupLog)) {
				logFiles.add(setupLog);
			}
		}
	}

	/**
	 * Returns a simple textual list with general environment information, like Java runtime, JRE, OS etc.
	 *
	 * @return a simple, formatted list with general environment information
	 */
	public String getEnvironmentInfo() {
		StringBuilder environmentInformation = new StringBuilder();
		addEnvironmentInfos(environmentInformation);
		return environmentInformation.toString();
	}

	private void addEnvironmentInfos(StringBuilder details) {
		String javaVendor = System.getProperty("java.vendor");
		String javaRuntimeName = System.getProperty("java.runtime.name");
		// A missing runtime name gets a placeholder, and a missing runtime version falls back to
		// java.version.
		if (javaRuntimeName == null) {
			javaRuntimeName = "Unknown Java Runtime";
		}
		String javaVmName = System.getProperty("java.vm.name");
		String javaVersion = System.getProperty("java.runtime.version");
		if (javaVersion == null) {
			javaVersion = System.getProperty("java.version");
		}
		String osName = OSUtils.get().getOSDistributionName();
		String osArch = System.getProperty("os.arch");
		String osVersion = OSUtils.get().getOSDistributionVersion();
		details
		.append(MessageFormat.format(Messages.getString("ErrorReportPage.DetailsVersion"),
				Updater.getBuildDescription(),
				VersionInfo.getRuntimeVersion()));
		// The user id line is left out when there is no launcher or model.
		if (launcher != null && launcher.getModel() != null) {
			details
			.append(MessageFormat.format(Messages.getString("ErrorReportPage.UserId"),

					launcher.getModel().getGoogleAnalyticsCid()));
		}
		details
		.append(
				MessageFormat.format(Messages.getString("ErrorReportPage.OSDetails"), osName,
						osArch,
						osVersion))
						.append(
								MessageFormat.format(Messages.getString("ErrorReportPage.JavaDetails"),
										javaVendor,
										javaRuntimeName, javaVmName, javaVersion));
	}

	private static void addSeparator(StringBuilder details) {
		details.append("\n");
	}

	private void addLastError(StringBuilder details) {
		details.append(
				MessageFormat.format(Messages.getString("ErrorReportPage.DetailsCaptionErrorMessage"),
						launcher.getLastError()));
	}

	/**
	 * Copies the header only if the first 9 bytes equal "!SESSION ". It then copies up to 10 more
	 * lines and stops at the first blank one. The Scanner buffers ahead, so the stream may have
	 * moved past the lines it returned. The stream is then rewound to the start of the file so the
	 * later skip counts from the start.
	 */
	private static void appendEclipseHeader(FileInputStream stream, StringBuilder details)
			throws IOException, UnsupportedEncodingException {
		stream.mark(4096);
		byte[] header = new byte[9];
		int read = stream.read(header);
		if (read == header.length && Arrays.equals(header, "!SESSION ".getBytes("UTF-8"))) {
			details.append(new String(header, "UTF-8"));
			// the scanner is not closed, since that would close the underlying stream,
			// which is still read by the caller
			Scanner scanner = new Scanner(stream);
			scanner.useDelimiter("[\r\n]+");
			for (int i = 0; i < 10 && scanner.hasNext(); i++) {
				String line = scanner.next();
				if (("").equals(line.trim())) {
					break;
				}
				details.append(line).append("\n");
			}
		}
		try {
			stream.getChannel().position(0);
		} catch (IOException exception) {
			// in this case we may just have skipped some bytes at the
			// beginning
			// not a big problem
		}
	}
}
