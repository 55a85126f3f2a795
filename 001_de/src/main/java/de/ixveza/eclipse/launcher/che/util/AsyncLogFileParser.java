package de.ixveza.eclipse.launcher.che.util;

import de.ixveza.eclipse.launcher.utils.LogManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

/**
 * Parser for asynchronous processing of a log file. The parsing continues
 * until the parser is stopped or the log file did not change within the
 * configured timeout.
 *
 *
 */
public abstract class AsyncLogFileParser extends Thread {

	private static final int LOG_FILE_POLL_INTERVALL = 500;

	private static final long DEFAULT_WAIT_FOR_LOGFILE_TIMEOUT = 10000;

	private static final long DEFAULT_LOGFILE_CHANGED_TIMEOUT = 10000;

	private static final String DEFAULT_ENCODING = "UTF-8";

	private final File logFile;

	private long waitForLogFileTimeout = DEFAULT_WAIT_FOR_LOGFILE_TIMEOUT;

	private long logfileChangedTimeout = DEFAULT_LOGFILE_CHANGED_TIMEOUT;

	private AtomicBoolean running = new AtomicBoolean(false);

	private Runnable cleanupRunnable;

	private String encoding = DEFAULT_ENCODING;

	/**
	 * Creates a new asynchronous log file parser for the given file
	 * 
	 * @param logFile the log file to parse
	 */
	public AsyncLogFileParser(File logFile) {
		this.logFile = logFile;
		// Daemon thread, so a parser still polling for or reading the file does not keep the JVM
		// alive.
		this.setDaemon(true);
	}

	@Override
	public void run() {
		// The flag is atomic so another thread can stop the parser with setRunning(false). Both
		// loops below check it on every pass.
		setRunning(true);

		// Await existence of logfile
		final long waitTimeout = waitForLogFileTimeout > 0 ? System.currentTimeMillis()
				+ waitForLogFileTimeout : waitForLogFileTimeout;
		// A non-positive waitForLogFileTimeout stays as the deadline, so the check below never
		// fires. Waiting then lasts until the file appears or the parser is stopped. Interrupts
		// are swallowed here and do not end the wait.
		while (!logFile.exists() && isRunning()) {
			LogManager.get().log(Level.FINER, "Waiting for logfile: {0}", logFile.getAbsolutePath());
			try {
				Thread.sleep(LOG_FILE_POLL_INTERVALL);
				if (waitTimeout > 0 && System.currentTimeMillis() > waitTimeout) {
					LogManager.get().log(Level.WARNING,
							"Waiting for logfile ''{0}'' failed. Logfile has not been found",
							logFile.getAbsolutePath());
					break;
				}
			}
			catch (final InterruptedException ex) {
			}
		}
		// If the parser was stopped or timed out before the file appeared, nothing is read and the
		// cleanup runnable is not run.
		if (logFile.exists()) {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(
					new FileInputStream(logFile), Charset.forName(getEncoding())))) {
				// The stream stays open across polls. readLine returns null at the current end of
				// the file, and lines appended later are picked up on the next pass.
				long readTimeout = computeReadTimeout();
				while (isRunning()) {
					String line = null;
					while ((line = reader.readLine()) != null) {
						LogManager.get().log(Level.FINEST, "Read line: {0}", line);
						processLogLine(line);
						// the file changed, so restart the timeout
						readTimeout = computeReadTimeout();
					}
					// A disabled timeout is Long.MIN_VALUE, which fails the "> 0" test, so reading
					// only ends when the parser is stopped.
					if (readTimeout > 0 && System.currentTimeMillis() > readTimeout) {
						LogManager.get().log(
								Level.FINE,
								"Logfile ''{0}'' did not change within the last {1} seconds. Stop reading.",
								logFile.getAbsolutePath(), String.valueOf(logfileChangedTimeout / 1000));
						setRunning(false);
						break;
					}
					// An interrupt during this sleep ends reading through the InterruptedException
					// catch below, which skips the cleanup runnable.
					sleep(LOG_FILE_POLL_INTERVALL);
				}
				// Reached only when the loop ends by stop or timeout, not on an IOException or
				// interrupt. Cleared so it runs at most once.
				if (cleanupRunnable != null) {
					cleanupRunnable.run();
					cleanupRunnable = null;
				}
			}
			catch (final FileNotFoundException exception) {
				LogManager.get().log(Level.WARNING,
						MessageFormat.format("Logfile {0} not found.", logFile.getAbsolutePath()), exception);
			}
			catch (final IOException e) {
				LogManager.get().log(Level.WARNING,
						MessageFormat.format("Failed to read logfile {0}", logFile.getAbsolutePath()), e);
			}
			catch (final InterruptedException e) {
				// interrupted while sleeping, stop reading
			}
		}
	}

	private long computeReadTimeout() {
		// Returns an absolute deadline, for example now 5000 with a 10000 ms timeout gives 15000.
		// A timeout of 0 or less gives Long.MIN_VALUE, which disables the check.
		return logfileChangedTimeout > 0 ? System.currentTimeMillis() + logfileChangedTimeout
				: Long.MIN_VALUE;
	}

	/**
	 * Invoked for every line read from the log file.
	 * 
	 * @param line the log line to process
	 */
	protected abstract void processLogLine(String line);

	/**
	 * Marks this parser as running if set to {@code true}.
	 * 
	 * @param running marks the parser as running if set to {@code true}
	 */
	public void setRunning(boolean running) {
		this.running.set(running);
	}

	/**
	 * @return if the parser is running
	 */
	public boolean isRunning() {
		return running.get();
	}

	/**
	 * @return timeout in milliseconds till the parser gives up waiting for the
	 *         log in case the file is not found during the polling. Set to
	 *         {@code 0} to disable the timeout for waiting. In that case, the
	 *         parser will not terminate while waiting for the file existence.
	 */
	public long getWaitForLogFileTimeout() {
		return waitForLogFileTimeout;
	}

	/**
	 * @param waitForLogFileTimeout timeout in milliseconds till the parser
	 *            gives up waiting for the log in case the file is not found
	 *            during the polling. Set to {@code 0} to disable the timeout
	 *            for waiting. In that case, the parser will not terminate while
	 *            waiting for the file existence.
	 */
	public void setWaitForLogFileTimeout(long waitForLogFileTimeout) {
		this.waitForLogFileTimeout = waitForLogFileTimeout;
	}

	/**
	 * @return time interval in milliseconds in which the file must have been
	 *         changed. If the file did not change within that time interval,
	 *         the parser will stop waiting for the file change. Set to
	 *         {@code 0} to disable this timeout. In that case the parser will
	 *         not terminate while waiting for the next log message.
	 */
	public long getLogfileChangedTimeout() {
		return logfileChangedTimeout;
	}

	/**
	 * @param logfileChangedTimeout time interval in milliseconds in which the
	 *            file must have changed. If the file did not change within that
	 *            time interval, the parser will stop waiting for the file
	 *            change. Set to {@code 0} to disable this timeout. In that case
	 *            the parser will not terminate while waiting for the next log
	 *            message.
	 */
	public void setLogfileChangedTimeout(long logfileChangedTimeout) {
		this.logfileChangedTimeout = logfileChangedTimeout;
	}

	/**
	 * @return the monitored log file
	 */
	public File getLogFile() {
		return logFile;
	}

	/**
	 * @param cleanupRunnable the Runnable that is being called at the end after
	 *            processing the file
	 */
	public void setCleanupRunnable(Runnable cleanupRunnable) {
		this.cleanupRunnable = cleanupRunnable;
	}

	/**
	 * @return encoding with which the log file is read
	 */
	public String getEncoding() {
		return encoding;
	}

	/**
	 * @param encoding encoding with which the log file is read
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
}
