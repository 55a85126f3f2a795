/*
 * Deletes every path given on the command line, after loading a logging setup from the classpath.
 * A recursive walk removes a directory's contents before the directory itself. Each removal first
 * retries a rename for a bounded time, as a sign that nothing else still holds the file, then
 * deletes the entry. Failures are logged, not thrown, so one stubborn path does not stop the rest.
 */
package de.ixveza.eclipse.launcher.setup.uninstall;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class IxvezaEclipseLauncherUninstaller {
	private static final int SECONDS_TO_WAIT_FOR_FILE_LOCK = 20;
	private static final Logger LOG = Logger.getLogger(IxvezaEclipseLauncherUninstaller.class.getName());
	private static final String LOGGING_PROPERTIES_FILENAME = "ixveza-eclipse-launcher-uninstaller-logging.properties";

	public static void main(String[] args) throws SecurityException, FileNotFoundException, IOException {
		configureLogging();
		uninstall(args);
	}

	public static void uninstall(String[] args) {
		LOG.info("Uninstalling files");
		for (String file : args) {
			delete(new File(file));
		}
	}

	public static void configureLogging() throws IOException {
		LogManager logManager = LogManager.getLogManager();
		try (InputStream loggingPropertiesStream = IxvezaEclipseLauncherUninstaller.class
				.getResourceAsStream(LOGGING_PROPERTIES_FILENAME)) {
			if (loggingPropertiesStream != null) {
				logManager.readConfiguration(loggingPropertiesStream);
			} else {
				LOG.warning(MessageFormat.format("Logging configuration {0} not found", LOGGING_PROPERTIES_FILENAME));
			}
		}
	}

	private static void delete(File fileToDelete) {
		if (fileToDelete.exists()) {
			if (fileToDelete.isDirectory()) {
				// Children go first so the directory is empty by the time it is deleted.
				for (File childFile : fileToDelete.listFiles()) {
					delete(childFile);
				}
			}
			LOG.info(MessageFormat.format("\t{0}", fileToDelete));
			try {
				internalDelete(fileToDelete);
			} catch (Exception e) {
				LOG.log(Level.SEVERE, MessageFormat.format("Failed to delete {0}", fileToDelete.getAbsolutePath()), e);
			}
		} else {
			LOG.info(MessageFormat.format("File {0} does not exist!", fileToDelete.getAbsolutePath()));
		}
	}

	/**
	 * This will keep the calling thread waiting for up to
	 * SECONDS_TO_WAIT_FOR_FILE_LOCK seconds<br/>
	 * until it can acquire the file lock. It then deletes the file either way.
	 */
	public static void internalDelete(File file) throws InterruptedException {
		// Deadline is 20 seconds ahead; with 500 ms pauses that allows roughly 40 rename attempts.
		long end = System.currentTimeMillis() + SECONDS_TO_WAIT_FOR_FILE_LOCK * 1000;
		boolean canDelete = false;
		File fileToDelete = file;
		while (!canDelete && System.currentTimeMillis() < end) {
			File renamedFile = new File(file.getParentFile(), file.getName() + ".uninstall");
			// A successful rename to the name plus ".uninstall" is taken to mean the lock is free.
			canDelete = file.renameTo(renamedFile);
			if (canDelete) {
				fileToDelete = renamedFile;
			} else {
				LOG.fine(MessageFormat.format("Waiting to aquire file lock for {0}", file.getAbsolutePath()));
				Thread.sleep(500);
			}
		}
		if (canDelete) {
			LOG.info(MessageFormat.format("Successfully aquired lock for {0}", file.getAbsolutePath()));
		} else {
			LOG.info(MessageFormat.format(
					"Failed to aquired lock for {0}. Proceeding to delete file but this will probably fail.",
					file.getAbsolutePath()));
		}
		// Deletes the renamed file if the rename worked, otherwise the original path.
		if (!fileToDelete.delete()) {
			LOG.severe(MessageFormat.format("Failed to delete {0}", fileToDelete.getAbsolutePath()));
		}
	}
}
