/*
 * Each run posts an ActiveEvent to the launcher's event bus, then asks platform analytics to send
 * at once.
 */
package de.ixveza.eclipse.launcher.tasks;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.events.ActiveEvent;

public class PingTask extends ScheduledCancelableTask {

	private Launcher launcher;

	public PingTask(Launcher launcher) {
		this.launcher = launcher;
	}

	@Override
	protected void runInternal() throws Exception {
		launcher.getEventBus().notify(new ActiveEvent());
		launcher.getPlatformAnalytics().sendNow(false);
	}

}
