/*
 * Fetches the server's usage data and merges it into the local model for a logged-in session.
 * Updates are throttled to one per 30 minutes through a static timestamp, which every instance
 * checks before the request and stamps after a success or a timeout, under a shared static mutex.
 */
package de.ixveza.eclipse.launcher.analytics;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.model.LauncherUsageData;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

public class UpdateServerInferredUsageTask implements Runnable {

	private static final Long MINIMUM_TIME_TO_PASS_BEFORE_NEXT_UPDATE = TimeUnit.MINUTES.toMillis(30);
	/**
	 * Shared by all instances. The value -1 lets the first check pass, because any current time
	 * exceeds -1 plus 30 minutes.
	 */
	private static Long lastUpdate = new Long(-1);
	private static Object mutex = new Object();

	private Launcher launcher;

	public UpdateServerInferredUsageTask(Launcher launcher) {
		this.launcher = launcher;
	}

	@Override
	public void run() {
		// Without a session it returns before the throttle check, so lastUpdate is left unchanged.
		if (!launcher.isSessionLoggedIn()) {
			return;
		}
		if (!enoughTimePassedForNextUpdate()) {
			return;
		}
		
		LauncherUsageData localLauncherUsageData = launcher.getModel().getLauncherUsageData();
		try {
			LauncherUsageData remoteData = launcher.getRequestFactory().createReadUsageDataRequest().execute();
			localLauncherUsageData.merge(remoteData);
			launcher.getModel().setLauncherUsageData(localLauncherUsageData);
			updatedInferredUsage();
		} catch (SocketTimeoutException e) {
			launcher.log(Level.WARNING, "Server took to long to calculate inferred usage.", e);
			updatedInferredUsage();
		} catch (IOException e) {
			launcher.log(Level.WARNING, "Could not update local copy of server inferred usage.", e);
		}
	}

	private boolean enoughTimePassedForNextUpdate() {
		boolean isUpdateAllowed = false;
		long now = System.currentTimeMillis();
		synchronized (mutex) {
			/*
			 * We do not allow updates too often.
			 */
			long nextUpdateAllowedAfter = lastUpdate + MINIMUM_TIME_TO_PASS_BEFORE_NEXT_UPDATE;
			// Example: a lastUpdate of 1,000,000 ms gives 2,800,000. A run at exactly 2,800,000 is
			// refused, and one at 2,800,001 proceeds.
			isUpdateAllowed = now > nextUpdateAllowedAfter;
		}
		return isUpdateAllowed;
	}

	private void updatedInferredUsage() {
		synchronized (mutex) {
			lastUpdate = System.currentTimeMillis();
		}
	}

}
