/*
 * Wraps runInternal for repeated execution: once cancel has been called, run throws
 * ScheduledTaskBreakoutException instead of working, so its caller sees a failure. Errors inside
 * runInternal are logged and rethrown wrapped, ending the run the same way.
 */
package de.ixveza.eclipse.launcher.tasks;

import de.ixveza.eclipse.launcher.utils.LogManager;

import java.util.logging.Level;

public abstract class ScheduledCancelableTask implements Runnable {

	private static class ScheduledTaskBreakoutException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		public ScheduledTaskBreakoutException(String taskName) {
			super("Task " + taskName + " has been cancelled. Aborting scheduled execution.");
		}
	}

	private boolean cancelled = false;

	@Override
	public void run() {
		if (!isCancelled()) {
			try {
				runInternal();
			} catch (Throwable e) {
				LogManager.get().log(Level.SEVERE,
						"Exception in scheduled executor thread {0}.", Thread.currentThread().getName(), e);
				throw new RuntimeException(e);
			}
		} else {
			LogManager.get().log(Level.FINE, "Thread {0} has been cancelled. Stopping periodic execution.", Thread.currentThread().getName());
			throw new ScheduledTaskBreakoutException(this.getClass().getName());
		}
	}

	protected abstract void runInternal() throws Exception;

	/**
	 * Synchronized with isCancelled so a cancel from another thread is seen by the next run; a run
	 * in progress is not interrupted.
	 */
	public synchronized void cancel() {
		cancelled = true;
	}

	public synchronized boolean isCancelled() {
		return cancelled;
	}
}
