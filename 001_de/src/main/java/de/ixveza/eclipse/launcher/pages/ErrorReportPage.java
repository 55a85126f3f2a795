/*
 * Builds an error report from the last error, the build and JavaFX runtime versions, and the tail
 * of each collected log file, then hands it together with the session email to the page's show
 * function. The nested holder writes its details to a temporary UTF-8 file that is removed when
 * the JVM exits. The send and legal actions are registered in the constructor.
 */
package de.ixveza.eclipse.launcher.pages;

import com.sun.javafx.runtime.VersionInfo;

import de.ixveza.eclipse.launcher.LogManager;
import de.ixveza.eclipse.launcher.Messages;
import de.ixveza.eclipse.launcher.pages.handler.errorReportPage.SendHandler;
import de.ixveza.eclipse.launcher.updater.Updater;
import de.ixveza.eclipse.launcher.utils.JavascriptBridge;
import de.ixveza.eclipse.launcher.utils.LogFiles;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.List;
import java.util.Scanner;

public class ErrorReportPage extends Page<ErrorReportPage> {

	/**
	 * Holds report details; the logs view (ViewLogsHandler) opens them as a text file.
	 */
	public static class ErrorReportHolder {

		private String details = "";

		public File getCurrentLogsAsFile() throws IOException {
			File file = File.createTempFile("error-report", ".txt");
			file.deleteOnExit();
			Files.write(file.toPath(), details.getBytes(StandardCharsets.UTF_8));
			return file;
		}
	}

	public ErrorReportPage() {
		registerAction("send", new SendHandler());

		registerAction("legal", new OpenLegalHandler());
	}

	@Override
	public void init() {
		super.init();

		StringBuilder details = new StringBuilder();

		details.append(MessageFormat.format(Messages.getString("ErrorReportPage.DetailsCaptionErrorMessage"), getLauncher().getLastError())).append("\n")
				.append(MessageFormat.format(Messages.getString("ErrorReportPage.DetailsVersion"), Updater.getBuildDescription(), VersionInfo.getRuntimeVersion())).append(Messages.getString("ErrorReportPage.DetailsCaptionLogFiles")).append("\n");

		List<File> logFiles = LogFiles.collectLogFiles(getLauncher());
		LogFiles.filterLogFiles(logFiles, getLauncher());

		for (File logFile : logFiles) {
			details.append("\n\n").append(MessageFormat.format(Messages.getString("ErrorReportPage.DetailsCaptionFile"), logFile.getAbsolutePath())).append("\n\n");

			try {
				FileInputStream stream = new FileInputStream(logFile);

				long maxLength = 0;
				if (logFile.getAbsolutePath().contains(LogManager.get().getLogFileName())) {
					maxLength = 300 * 1024; // 300kb from the launcher's own log file
				} else {
					maxLength = 100 * 1024; // 100kb for other files
				}
				// Only the last maxLength bytes are read. For example, a 500 KB file that is not
				// the launcher's log skips 409600 bytes, and that count is noted in the report.
				long skip = Math.max(logFile.length() - maxLength, 0);
				if (skip > 0) {
					stream.skip(skip);
					details.append("(").append(skip).append(" bytes skipped)");
				}

				Scanner scanner = new Scanner(stream);
				// Splitting on runs of CR and LF drops blank lines and turns every line end into a
				// single newline.
				scanner.useDelimiter("[\r\n]+");

				while (scanner.hasNext()) {
					details.append(scanner.next()).append("\n");
				}
				scanner.close();
			} catch (FileNotFoundException e) {
				// Ignore
			} catch (IOException e) {
				// Ignore
			}
		}

		// A missing or blank email becomes the bare script literal null; any other value is
		// trimmed, escaped and passed as a quoted string.
		String email = getLauncher().getModel().getSession().getEmail();
		if (email != null) {
			email = email.trim();
			if (email.isEmpty()) {
				email = null;
			} else {
				email = "'" + JavascriptBridge.escapeSingleQuote(email) + "'";
			}
		}

		getLauncher().executeScript("show('" + JavascriptBridge.escapeSingleQuote(details.toString()) + "', " + email + ");");
	}
}
