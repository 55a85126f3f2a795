/*
 * Background task that, until cancelled, posts an ActiveEvent and transfers usage data every two
 * hours.
 */
package de.ixveza.eclipse.launcher.pages;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.events.ActiveEvent;

import javafx.concurrent.Task;

public class PingTask extends Task<Void> {
	private Launcher launcher;

	public PingTask(Launcher launcher) {
		this.launcher = launcher;
	}

	@Override
	protected Void call() throws Exception {
		try {
			// Cancellation is checked only between sleeps. An interrupt during the two-hour sleep
			// ends the loop at once, and the task returns null.
			while (!isCancelled()) {
				launcher.getEventBus().notify(new ActiveEvent());

				launcher.getIxvezaAnalytics().transferUsageData();
				java.lang.Thread.sleep(1000 * 60 * 60 * 2); // 2 Hours
			}
		} catch (InterruptedException e) {
			// terminate silently
		}
		return null;
	}
}
