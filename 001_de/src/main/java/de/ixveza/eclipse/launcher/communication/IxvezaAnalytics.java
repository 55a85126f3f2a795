/*
 * Uploads cached launcher events to the statistics usage endpoint of the communication server and
 * pulls usage data back from it. Each transfer runs as a background Task started through the
 * launcher. For each event it posts a form body made of the uuid parameter, the event name and the
 * encoded event value, then passes only the events that posted without error to
 * processedCachedEvents. The shared fields lastRequest and wasOffline throttle transferUsageData
 * between calls. synchronizeUsageData first triggers a usage transfer, then, for a logged-in
 * session, replaces the model's usage data with the server copy.
 */
package de.ixveza.eclipse.launcher.communication;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.LogManager;
import de.ixveza.eclipse.launcher.events.LauncherEvent;
import de.ixveza.eclipse.launcher.events.LicensePage2Event;
import de.ixveza.eclipse.launcher.events.LicensePageEvent;
import de.ixveza.eclipse.launcher.events.LicenseTermsClickedEvent;
import de.ixveza.eclipse.launcher.model.LauncherUsageData;
import de.ixveza.eclipse.launcher.utils.HttpUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javafx.concurrent.Task;

public class IxvezaAnalytics {

	private static final String PATH_TO_STATISTICS_USAGE = "rest/statistics/launcher/usage";
	/**
	 * Minimum gap between usage transfers: 1000 * 60 * 5 = 300000 ms, five minutes.
	 */
	private static final long DELAY = 1000 * 60 * 5;
	/**
	 * Shorter retry gap of 60000 ms, used once a post has failed.
	 */
	private static final long OFFLINE_DELAY = 1000 * 60;
	private Launcher launcher;

	private String baseUrl;
	private String parameter;
	/**
	 * -1 means no usage transfer has started yet, so transferDelayElapsed is true on the first
	 * call.
	 */
	private long lastRequest = -1;
	/**
	 * Each failed post sets this and each successful post clears it, so it reflects the last post
	 * attempted.
	 */
	private boolean wasOffline = false;

	public IxvezaAnalytics(Launcher launcher, String uuid) {
		this.launcher = launcher;
		this.baseUrl = launcher.getCommunicationProtocol() + "://" + launcher.getCommunicationServerAndPort() + "/"
				+ PATH_TO_STATISTICS_USAGE;
		parameter = "uuid=" + uuid;
	}

	/**
	 * Sends only license-page and license-terms events, and skips the license check and throttle
	 * that transferUsageData applies; it never updates lastRequest.
	 */
	public void transferLicenseData() {
		LauncherUsageData usageData = launcher.getModel().getLauncherUsageData();
		final List<LauncherEvent> launcherEventCache = usageData.getLauncherEventCache();
		final List<LauncherEvent> processedEvents = new ArrayList<>();
		if (!launcherEventCache.isEmpty()) {
			Task<Void> transferUsageDataTask = new Task<Void>() {

				@Override
				protected Void call() throws Exception {
					// only license related events are sent here
					for (LauncherEvent launcherEvent : launcherEventCache) {
						if (launcherEvent instanceof LicensePageEvent || launcherEvent instanceof LicensePage2Event || launcherEvent instanceof LicenseTermsClickedEvent) {
							try {
								StringBuilder dataBuilder = new StringBuilder();

								dataBuilder.append(parameter);

								dataBuilder.append("&event=");
								dataBuilder.append(launcherEvent.eventName());

								dataBuilder.append("&");
								dataBuilder.append(HttpUtils.toFormUrlEncoded("value", launcherEvent.toFormString()));

								launcher.getCommunication().connect("POST", baseUrl, dataBuilder.toString(),
										true, false, false, null, Communication.READ_TIMEOUT_DEFAULT);
								wasOffline = false;

								processedEvents.add(launcherEvent);
							} catch (Exception e) {
								LogManager.get().log(Level.WARNING, "Failed to transfer usage data {0}", e);
								wasOffline = true;
							}
						}
					}
					// Only events whose post did not throw are reported as processed.
					usageData.processedCachedEvents(processedEvents);
					return null;
				}
			};
			launcher.start(transferUsageDataTask, false);
		}
	}

	public void transferUsageData() {
		if (!licenseAccepted()) {
			return;
		}

		// Example: a batch starts at t and fails; at t+61 s transferAfterOffline is true, so the
		// batch is retried after one minute instead of five.
		if (transferAfterOffline() || transferDelayElapsed()) {
			LauncherUsageData usageData = launcher.getModel().getLauncherUsageData();
			final List<LauncherEvent> launcherEventCache = usageData.getLauncherEventCache();
			final List<LauncherEvent> processedEvents = new ArrayList<>();
			if (!launcherEventCache.isEmpty()) {
				Task<Void> transferUsageDataTask = new Task<Void>() {

					@Override
					protected Void call() throws Exception {
						// Set when the task runs, before any post, so the delay counts from the
						// start of the batch even if every post fails.
						lastRequest = System.currentTimeMillis();
						for (LauncherEvent launcherEvent : launcherEventCache) {
							try {
								StringBuilder dataBuilder = new StringBuilder();

								dataBuilder.append(parameter);

								// Email is added only when the session has one, giving
								// uuid=...&email=...&event=...&value=....
								String sessionEmail = launcher.getSessionEmail();
								if (sessionEmail != null) {
									dataBuilder.append("&");
									dataBuilder.append(HttpUtils.toFormUrlEncoded("email", sessionEmail));
								}

								dataBuilder.append("&event=");
								dataBuilder.append(launcherEvent.eventName());

								dataBuilder.append("&");
								dataBuilder.append(HttpUtils.toFormUrlEncoded("value", launcherEvent.toFormString()));

								launcher.getCommunication().connect("POST", baseUrl, dataBuilder.toString(),
										true, false, false, null, Communication.READ_TIMEOUT_DEFAULT);
								wasOffline = false;

								processedEvents.add(launcherEvent);
							} catch (Exception e) {
								LogManager.get().log(Level.WARNING, "Failed to transfer usage data {0}", e);
								wasOffline = true;
							}
						}
						usageData.processedCachedEvents(processedEvents);
						return null;
					}
				};
				launcher.start(transferUsageDataTask, false);
			}
		}
	}

	public void synchronizeUsageData() {
		transferUsageData();
		// Reading server data needs a logged-in session; if the read fails, the local data is kept
		// and a warning is logged.
		if (launcher.isSessionLoggedIn()) {

			Task<Void> synchronizeUsageDataTask = new Task<Void>() {

				@Override
				protected Void call() throws Exception {
					try {
						LauncherUsageData remoteData = launcher.getCommunication().readUsageData();
						launcher.getModel().setLauncherUsageData(remoteData);
					} catch (Exception e) {
						LogManager.get().log(Level.WARNING, "Failed to synchronize usage data", e);
					}
					return null;
				}
			};
			launcher.start(synchronizeUsageDataTask);
		}
	}

	private boolean transferDelayElapsed() {
		return (lastRequest < 0) || (System.currentTimeMillis() - lastRequest > DELAY);
	}

	private boolean transferAfterOffline() {
		return wasOffline && (System.currentTimeMillis() - lastRequest > OFFLINE_DELAY);
	}

	private boolean licenseAccepted() {
		return launcher.getModel().isLicenseAccepted("1.0");
	}
}
