/*
 * Uploads usage events together with any legacy launcher events still held in the model's
 * serialized cache. After the upload it refreshes the server-inferred usage in a separate task. An
 * IOException from the upload is turned into a synchronization failure for the analytics engine.
 */
package de.ixveza.eclipse.launcher.analytics;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.events.LauncherEvent;
import de.ixveza.eclipse.launcher.model.LauncherUsageData;
import de.ixveza.platform.analytics.UsageEvent;
import de.ixveza.platform.analytics.UsageSender;
import de.ixveza.platform.analytics.impl.UsageSynchronizationFailureException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class LauncherUsageSender implements UsageSender<UsageEvent> {

	private Launcher launcher;

	public LauncherUsageSender(Launcher launcher){
		this.launcher = launcher;
	}
	
	@Override
	public void sendUsageEvents(List<UsageEvent> eventsToSend, String userId, String userEmail) throws UsageSynchronizationFailureException {
		LauncherUsageData usageData = launcher.getModel().getLauncherUsageData();
		List<LauncherEvent> legacyLauncherEventsFromSerializedCache = usageData.getLauncherEventCache();
		// Copies the incoming list, so appending the cached legacy events leaves the caller's list
		// unchanged.
		List<UsageEvent> toSend = new ArrayList<>(eventsToSend);
		if(!legacyLauncherEventsFromSerializedCache.isEmpty()){
			toSend.addAll(legacyLauncherEventsFromSerializedCache);
		}
		try {
			Boolean uploadSuccessful = launcher.getRequestFactory()
					.createUploadLauncherStatisticsRequest(userEmail, userId, toSend)
					.execute();
			// The legacy cache is marked processed only after a successful upload. On a false
			// result those events stay cached and are appended again on the next call.
			if (uploadSuccessful) {
				logLauncherUsageEvents(toSend);	
				if(!legacyLauncherEventsFromSerializedCache.isEmpty()){
					usageData.processedCachedEvents(legacyLauncherEventsFromSerializedCache);
				}
			}
			// Starts whether or not the upload reported success, but not when the upload threw
			// IOException.
			updateLauncherServerInferredUsage();
		} catch (IOException e) {
			throw new UsageSynchronizationFailureException("Failed to transfer usage data.", e);
		}
	}

	private void logLauncherUsageEvents(List<UsageEvent> toSend) {
		launcher.log(Level.INFO, "Successfully transferred {0} usage events", toSend.size());
		// In debug mode, each transferred event is also logged on its own at FINER.
		if (launcher.isDebug()) {
			for (UsageEvent sentUsageEvent : toSend) {
				launcher.log(Level.FINER, "Successfully transferred {0} usage event", sentUsageEvent.toString());
			}
		}
	}
	
	private void updateLauncherServerInferredUsage() {
		UpdateServerInferredUsageTask updateInferredUsage = new UpdateServerInferredUsageTask(launcher);
		launcher.start(updateInferredUsage, false);
	}

}
