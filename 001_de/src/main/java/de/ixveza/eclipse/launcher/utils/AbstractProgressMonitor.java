package de.ixveza.eclipse.launcher.utils;

import java.util.logging.Level;

/**
 * Base monitor that keeps the latest progress fraction and task name. Progress is expected in
 * [0,1].
 */
public abstract class AbstractProgressMonitor implements ProgressMonitor {
	protected double currentProgress;
	protected String currentTaskName;

	public void setProgress(double progress) {
		// A decreasing value is only logged at WARNING. It is still stored, so progress can move
		// backwards.
		if (progress < currentProgress) {
			LogManager.get().log(Level.WARNING, "New progress for task ''{0}'' is less than old progress ({1} < {2})", getCurrentTaskName(), progress, currentProgress);
		}
		this.currentProgress = progress;
	}

	@Override
	public double getProgress() {
		return currentProgress;
	}

	@Override
	public void setCurrentTaskName(String taskName) {
		this.currentTaskName = taskName;
	}

	@Override
	public String getCurrentTaskName() {
		return currentTaskName;
	}

	@Override
	public void done() {
		workDone(1.0);
	}

	/**
	 * Clamps to [0,1], for example -0.2 gives 0 and 1.5 gives 1. NaN fails both comparisons and is
	 * returned unchanged.
	 */
	protected double safeArgument(double percentage) {
		if (percentage < 0) return 0;
		if (percentage > 1.) return 1.;
		return percentage;
	}

	/**
	 * Checks whether percentage argument has a valid value.
	 * Returns true if value is OK; logs and returns false if the value is outside [0,1]
	 * or if percentage is {@link Double#NaN}.
	 *
	 * @param percentage some value
	 */
	protected boolean checkArgument(double percentage) {
		// NaN must be tested first, because every comparison with NaN is false and the range check
		// below would accept it.
		if (Double.isNaN(percentage)) {
			LogManager.get().log(Level.FINE, "Ignoring Double.NaN value");
			return false;
		}
		if (percentage < 0 || percentage > 1.) {
			IllegalArgumentException ex = new IllegalArgumentException("workDone accepts only percentage values in range [0,1].");
			LogManager.get().log(Level.FINE, ex.getMessage(), ex);
			return false;
		}
		return true;
	}
}
