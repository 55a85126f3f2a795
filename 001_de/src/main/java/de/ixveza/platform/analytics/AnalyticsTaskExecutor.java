package de.ixveza.platform.analytics;

import java.util.concurrent.TimeUnit;

/**
 * Runs the analytics work in the background: once, or repeatedly every reschedulingDelay.
 */
public interface AnalyticsTaskExecutor {

	void perform(Runnable task);

	void perform(Runnable task, TimeUnit reschedulingUnit, long reschedulingDelay);

	void shutdown();

}
