/*
 * Cancels all jobs of a family, then waits, polling every 200 ms, until none remain or the timeout
 * in milliseconds runs out.
 */
package de.ixveza.eclipse.launcher.oomph.util;

import org.eclipse.core.runtime.jobs.Job;

public class JobUtil {
	public static void cancelJobs(Object family, long timeout) {
		Job.getJobManager().cancel(family);
		Job[] jobs = Job.getJobManager().find(family);

		final long pollingInterval = 200L;
		// Example: a timeout of 1000 allows at most five sleeps, and zero or negative waits not at
		// all; an interrupt restores the flag and stops waiting.
		for (int i = 0; i < timeout; i += pollingInterval) {
			if (jobs == null || jobs.length <= 0) {
				break;
			}

			try {
				Thread.sleep(pollingInterval);
				jobs = Job.getJobManager().find(family);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
				break;
			}
		}
	}
}
