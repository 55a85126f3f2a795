package de.ixveza.platform.analytics.impl;

import de.ixveza.platform.analytics.PlatformAnalytics;

/**
 * The periodic send: asks the analytics to send, within the synchronization constraints.
 */
public class PeriodicSynchronization implements Runnable {

	private PlatformAnalytics analytics;

	public PeriodicSynchronization(PlatformAnalytics analytics) {
		this.analytics=analytics;
	}

	@Override
	public void run() {
		analytics.sendNow(false);
	}

}
