/*
 * Tracks one package install from a mounted disk image: it holds the package, its mount point, the
 * log file the installer writes and the exit code that marks this package's failure. monitor
 * starts a background log parser that turns each matching log line into a progress fraction and
 * pushes it to the monitor, with a percentage in the task name. stopMonitor later hands the parser
 * a cleanup task and sets it not running, and it may only be called after monitor.
 */
package de.ixveza.eclipse.launcher.che.install.impl.osx;

import de.ixveza.eclipse.launcher.che.install.ProgressParser;
import de.ixveza.eclipse.launcher.che.util.AsyncLogFileParser;
import de.ixveza.eclipse.launcher.utils.ProgressMonitor;

import java.io.File;

/**
 * Helping class to track installation process for an DMG image.
 */
public class ImageInstallationHelper {
	private File log;
	private File pkg;
	private String mountpoint;
	private String applicationName;
	
	/**
	 * Exit status that the generated install script uses when this package fails; it stays null
	 * until the script is built.
	 */
	private Integer problemExitStatus;

	private boolean started = false;
	private AsyncLogFileParser parser;

	public ImageInstallationHelper(File log, File pkg, String mountpoint, String applicationName) {
		this.log = log;
		this.pkg = pkg;
		this.mountpoint = mountpoint;
		this.applicationName = applicationName;
	}

	public void monitor(final ProgressParser progressParser, final ProgressMonitor monitor) {
		parser = new AsyncLogFileParser(log) {
			@Override
			protected void processLogLine(String logLine) {
				Double progress = progressParser.calcProgress(logLine);
				if (progress != null) {
					updateProgress(monitor, progress);
				}
			}
		};
		parser.setLogfileChangedTimeout(0L);
		parser.start();
		started = true;
	}
	
	private void updateProgress(ProgressMonitor monitor, double progress) {
		// The fraction is shown rounded to a whole percent: 0.0525 gives "(5%)", since round(5.25)
		// is 5.
		monitor.setCurrentTaskName("Installing " + applicationName + " (" + Math.round(progress * 100) + "%)");
		monitor.workDone(progress);
	}
	
	public void stopMonitor(Runnable cleanupRunnable) {
		if (parser != null) {
			parser.setCleanupRunnable(cleanupRunnable);
			parser.setRunning(false);
		} else {
			throw new UnsupportedOperationException("Please start monitoring to be able to stop it.");
		}
	}

	public void setPkg(File pkg) {
		this.pkg = pkg;
	}

	public File getPkg() {
		return pkg;
	}

	public void setLog(File log) {
		this.log = log;
	}

	public File getLog() {
		return log;
	}

	public String getMountpoint() {
		return mountpoint;
	}

	public void setMountpoint(String mountpoint) {
		this.mountpoint = mountpoint;
	}

	public boolean isStarted() {
		return started;
	}

	public Integer getProblemExitStatus() {
		return problemExitStatus;
	}

	public void setProblemExitStatus(Integer problemExitStatus) {
		this.problemExitStatus = problemExitStatus;
	}

	public String getApplicationName() {
		return applicationName;
	}
}
