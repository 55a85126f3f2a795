package de.ixveza.eclipse.launcher.che.exception;

import java.io.File;

/**
 * An exception that represents an unsuccessful execution of a "vagrant"
 * command.
 * 
 */
public class CheVagrantException extends CheRuntimeException {

	/**
	 * The content of the console log for debugging the error
	 */
	private String consoleLog;

	/**
	 * log files for debugging the error
	 */
	private File[] logFiles;

	/**
	 * Creates a new exception to indicate a vagrant failure
	 * 
	 * @param message
	 *            the message to show
	 * @param cause
	 *            the original cause of the error
	 */
	public CheVagrantException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Creates a new exception to indicate a vagrant failure
	 * 
	 * @param message
	 *            the message to show
	 */
	public CheVagrantException(String message) {
		super(message);
	}

	/**
	 * Sets the console log as text for the error
	 * 
	 * @param consoleLog
	 *            the console log
	 */
	public void setConsoleLog(String consoleLog) {
		// Each value can be set only once, and a second call throws IllegalStateException. Setting
		// null leaves it settable again.
		if (this.consoleLog != null)
			throw new IllegalStateException();
		this.consoleLog = consoleLog;
	}

	/**
	 * Returns the console log as text for the error
	 * 
	 * @return the console log as text for the error
	 */
	public String getConsoleLog() {
		// This returns null until setConsoleLog has stored a value.
		return consoleLog;
	}

	/**
	 * Sets the log files for this error
	 * 
	 * @param logFiles
	 *            the log files to set
	 */
	public void setLogFiles(File... logFiles) {
		// This is the same write-once rule as for the console log. The array is stored as passed,
		// without copying.
		if (this.logFiles != null)
			throw new IllegalStateException();
		this.logFiles = logFiles;
	}

	/**
	 * Returns the log files for this error. A copy of the internal array will be
	 * returned in order to prevent modification of the field
	 * 
	 * @return a copy of the log files for this error
	 */
	public File[] getLogFiles() {
		// This returns null until setLogFiles has stored a value.
		if (this.logFiles == null)
			return null;
		File[] logFiles = new File[this.logFiles.length];
		// Callers get a new array, so replacing its elements does not affect the stored files.
		System.arraycopy(this.logFiles, 0, logFiles, 0, this.logFiles.length);
		return logFiles;
	}
}
