package de.ixveza.platform.analytics.impl;

import de.ixveza.platform.analytics.AnalyticsTaskExecutor;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs the tasks on one daemon thread, so pending analytics work never keeps the JVM alive.
 */
public class DefaultTaskExecutor implements AnalyticsTaskExecutor {

	private final ScheduledExecutorService executor=Executors.newSingleThreadScheduledExecutor(task -> {
		Thread thread=new Thread(task, "Platform Analytics");
		thread.setDaemon(true);
		return thread;
	});

	@Override
	public void perform(Runnable task) {
		executor.execute(task);
	}

	@Override
	public void perform(Runnable task, TimeUnit reschedulingUnit, long reschedulingDelay) {
		// Like the launcher's executor: the first run starts at once.
		executor.scheduleWithFixedDelay(task, 0L, reschedulingDelay, reschedulingUnit);
	}

	@Override
	public void shutdown() {
		executor.shutdown();
	}

}
