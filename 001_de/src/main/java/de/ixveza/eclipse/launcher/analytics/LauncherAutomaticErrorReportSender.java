/*
 * Turns queued launcher error events into automatic error report requests. Each event is built
 * into an ordered parameter map, extended with logging details when the model's error report mode
 * allows it, and sent through the launcher's request factory. The model's mode is read again for
 * every event.
 */
package de.ixveza.eclipse.launcher.analytics;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.events.LauncherErrorEvent;
import de.ixveza.eclipse.launcher.events.LauncherEvent;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.pages.handler.errorReportPage.LoggingDetailsBuilder;
import de.ixveza.platform.analytics.UsageSender;
import de.ixveza.platform.analytics.impl.UsageSynchronizationFailureException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class LauncherAutomaticErrorReportSender implements UsageSender<LauncherErrorEvent> {

	private Launcher launcher;


	public LauncherAutomaticErrorReportSender(Launcher launcher) {
		this.launcher = launcher;
	}


	/**
	 * Returns false without sending when the event is not a LauncherErrorEvent or the mode is
	 * below 1. Mode 1 sends the basic fields, and mode 2 or higher also attaches extended details.
	 * A failed request is rethrown as UsageSynchronizationFailureException.
	 */
	private boolean sendAutomaticErrorReport(LauncherEvent event, String userId, String userEmail) throws UsageSynchronizationFailureException {
		int errorReportMode = launcher.getModel().getErrorReportMode();
		if(!(event instanceof LauncherErrorEvent) || errorReportMode < 1){
			return false;
		}
		
		LoggingDetailsBuilder loggingDetailsBuilder = new LoggingDetailsBuilder(launcher, 300);
		LauncherErrorEvent errorEvent = (LauncherErrorEvent) event;
		// LinkedHashMap keeps the parameters in the order they are put, so the request sees them
		// in that order.
		Map<String, String> params = new LinkedHashMap<>();
		params.put("uuid", userId);
		params.put("event", event.getClass().getSimpleName());
		params.put("message", errorEvent.getMessage());
		params.put("OS", loggingDetailsBuilder.getEnvironmentInfo());
		params.put("details", errorEvent.getStacktrace());
		params.put("version", errorEvent.getVersion());
		params.put("type", errorEvent.getType());
		params.put("profileid", errorEvent.getIdString());
		params.put("apiversion", "2");
		if (errorReportMode >= 2) {
			Profile logProfile = null;
			// If the profile lookup throws, the extended details are built with a null profile
			// instead of the report failing.
			try{
				logProfile = launcher.getModel().getProfile(errorEvent.getProfileid(), false);
			} catch(Exception e){
				logProfile = null;
			}
			String extendedDetails = loggingDetailsBuilder.getLoggingDetails(logProfile, true).toString();
			params.put("extendeddetails", extendedDetails);
		}
		try {
			launcher.getRequestFactory()
					.createSendAutomaticErrorReportRequest(params)
					.execute();
		} catch (Exception e) {
			throw new UsageSynchronizationFailureException("Failed to send automatic error report", e);
		}
		return true;
	}

	@Override
	public void sendUsageEvents(List<LauncherErrorEvent> eventsToSend, String userId, String userEmail) throws UsageSynchronizationFailureException {
		List<LauncherErrorEvent> successfullySent = new ArrayList<>();
		for(LauncherErrorEvent errorEvent : eventsToSend){
			// Rejected events are logged and dropped, not kept for later. A send failure throws
			// out of the loop, so events after the failing one in the list are not attempted in
			// this call.
			if(sendAutomaticErrorReport(errorEvent, userId, userEmail)){
				successfullySent.add(errorEvent);
			} else {
				launcher.log(Level.WARNING, "Dropping event to be sent via LauncherAutomaticErrorReportSender that has not failed to be sent but was rejected because of other criteria.");
			}
		}
	}

}
