/*
 * Records launcher events in the model's usage data. notify logs each event, looks up a handler by
 * the event's exact runtime class in a map built once in the constructor, and lets that handler
 * update the usage data. It then caches the event in that data unless the handler returned false;
 * events with no handler are always cached. The handlers registered here stamp the first profile
 * name and description edits, count usage, ask analytics to synchronize on login, or do nothing.
 */
package de.ixveza.eclipse.launcher.behavior;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.LogManager;
import de.ixveza.eclipse.launcher.events.ActiveEvent;
import de.ixveza.eclipse.launcher.events.EditProfileDescriptionEvent;
import de.ixveza.eclipse.launcher.events.EditProfileNameEvent;
import de.ixveza.eclipse.launcher.events.LauncherEvent;
import de.ixveza.eclipse.launcher.events.LauncherListener;
import de.ixveza.eclipse.launcher.events.LicensePageEvent;
import de.ixveza.eclipse.launcher.events.LoginEvent;
import de.ixveza.eclipse.launcher.events.UsageEvent;
import de.ixveza.eclipse.launcher.model.LauncherUsageData;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

public class LauncherUsageTracker implements LauncherListener<LauncherEvent> {

	/**
	 * Keyed by concrete event class. notify uses event.getClass(), so a subclass of a registered
	 * event finds no handler and is simply cached.
	 */
	private Map<Class<? extends LauncherEvent>, LauncherUsageEventHandler> handlers;
	private final Launcher launcher;

	public LauncherUsageTracker(Launcher launcher) {
		this.launcher = launcher;
		handlers = new HashMap<Class<? extends LauncherEvent>, LauncherUsageEventHandler>();
		handlers.put(EditProfileNameEvent.class, new LauncherUsageEventHandler() {

			@Override
			public boolean track(LauncherUsageData data, LauncherEvent event) {
				// Only the first edit is stamped; later edits keep the original date.
				if(data.getFirstChangeOfProfileName() == null) {
					data.setFirstChangeOfProfileName(new Date());
				}
				return true;
			}
		});
		handlers.put(EditProfileDescriptionEvent.class, new LauncherUsageEventHandler() {

			@Override
			public boolean track(LauncherUsageData data,LauncherEvent event) {
				if(data.getFirstChangeOfProfileDescription() == null) {
					data.setFirstChangeofProfileDescription(new Date());
				}
				return true;
			}
		});
		// Reuses ActivityEventHandler but overrides countUsage to add one, e.g. a count of 4
		// becomes 5. ActiveEvent below gets the unmodified handler.
		handlers.put(UsageEvent.class, new ActivityEventHandler(launcher) {
			@Override
			protected void countUsage(LauncherUsageData data) {
				int newCount = data.getLauncherUsageCount() + 1;
				data.setLauncherUsageCount(newCount);
			}
		});
		handlers.put(ActiveEvent.class, new ActivityEventHandler(launcher));
		handlers.put(LoginEvent.class, new LauncherUsageEventHandler() {

			@Override
			public boolean track(LauncherUsageData data,LauncherEvent event) {
				LauncherUsageTracker.this.launcher.getIxvezaAnalytics().synchronizeUsageData();
				return true;
			}

		});
		handlers.put(LicensePageEvent.class, new LauncherUsageEventHandler() {

			@Override
			public boolean track(LauncherUsageData data,LauncherEvent event) {
				return true;
			}
		});
	}

	@Override
	public void notify(LauncherEvent event) {
		LogManager.get().log(Level.FINE, "Launcher usage tracking: {0}", event);
		LauncherUsageData launcherUsageData = this.launcher.getModel().getLauncherUsageData();
		boolean addToCache = true;
		LauncherUsageEventHandler handler = handlers.get(event.getClass());
		if (handler != null) {
			addToCache = handler.track(launcherUsageData,event);
		}
		if (addToCache) {
			launcherUsageData.cacheLauncherEvent(event);
		}

	}
}
