/*
 * Runs PlatformAnalytics.shutdown on its own named daemon thread. The caller can then poll
 * isFinished instead of blocking, and shutdownAnalytics creates and starts that thread in one
 * step.
 */
package de.ixveza.eclipse.launcher.analytics;

import de.ixveza.platform.analytics.PlatformAnalytics;

import java.util.concurrent.atomic.AtomicBoolean;

public class PlatformAnalyticsShutdownTask extends Thread{

	private PlatformAnalytics plattformAnalytics;
	/**
	 * Set on the shutdown thread and read from others. It stays false if shutdown throws.
	 */
	private AtomicBoolean finished;

	public PlatformAnalyticsShutdownTask(PlatformAnalytics plattformAnalytics){
		this.plattformAnalytics = plattformAnalytics;
		finished = new AtomicBoolean(false);
		// As a daemon, this thread does not keep the JVM alive if shutdown is still running at
		// exit.
		setDaemon(true);
		setName("Launcher Analytics Shutdown");
	}
	
	@Override
	public void run() {
		plattformAnalytics.shutdown();
		finished.set(true);
	}
	
	public boolean isFinished(){
		return finished.get();
	}

	public static PlatformAnalyticsShutdownTask shutdownAnalytics(PlatformAnalytics plattformAnalytics){
		PlatformAnalyticsShutdownTask shutdownTask = new PlatformAnalyticsShutdownTask(plattformAnalytics);
		shutdownTask.start();
		return shutdownTask;
	}
	
}
