/*
 * Adapts the launcher's threading to the analytics executor contract: a one-off task is handed to
 * launcher.start, a repeating task is wrapped in a cancelable job on the launcher's job manager,
 * and shutdown does nothing.
 */
package de.ixveza.eclipse.launcher.analytics;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.tasks.ScheduledCancelableTask;
import de.ixveza.platform.analytics.AnalyticsTaskExecutor;

import java.util.concurrent.TimeUnit;

public class LauncherAnalyticsTaskExecutor implements AnalyticsTaskExecutor {
	
	private Launcher launcher;

	public LauncherAnalyticsTaskExecutor(Launcher launcher){
		this.launcher = launcher;
	}
	
	@Override
	public void perform(final Runnable task) {
		launcher.start(task, false);
	}

	@Override
	public void perform(final Runnable task, final TimeUnit reschedulingUnit, long reschedulingDelay) {
		// Passes 0L ahead of the delay and unit, alongside the same false flag the one-off
		// overload gives launcher.start.
		launcher.getJobManager().schedule(
				new ScheduledCancelableTask() {

					@Override
					protected void runInternal() throws Exception {
						task.run();
					}
					
				}, 0L, reschedulingDelay, reschedulingUnit, false);
	}

	@Override
	public void shutdown() {
		/*
		 * Nothing to shut down.
		 * */
	}

}
