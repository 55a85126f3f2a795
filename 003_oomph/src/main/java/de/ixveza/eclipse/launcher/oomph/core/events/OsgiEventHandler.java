/*
 * Broker subscriber that turns each launcher-topic event into a LauncherEvent, fills in a missing
 * source, notifies local listeners, and passes events that began in this process and are scoped to
 * the launcher to the bus's sender.
 */
package de.ixveza.eclipse.launcher.oomph.core.events;

import de.ixveza.eclipse.launcher.events.LauncherEvent;

import java.util.LinkedHashMap;
import java.util.Map;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

final class OsgiEventHandler implements EventHandler{

	private final LauncherOsgiEventBus eventBus;

	OsgiEventHandler(LauncherOsgiEventBus eventBus) {
		this.eventBus = eventBus;
	}

	@Override
	public void handleEvent(Event event) {
		LauncherEvent launcherEvent;

		// Events posted by other broker users lack the object property, so one is rebuilt from the
		// topic's event name and all properties; a meta topic makes eventName throw.
		if (!event.containsProperty(LauncherOsgiEventBus.LAUNCHER_EVENT_PROPERTY)) {
			String topic = event.getTopic();
			String[] propertyNames = event.getPropertyNames();
			Map<String, Object> properties = new LinkedHashMap<>();
			for (String propertyName : propertyNames) {
				properties.put(propertyName, event.getProperty(propertyName));
			}

			launcherEvent = LauncherEvent.event(LauncherOsgiEventBus.eventName(topic), properties);
		} else {
			launcherEvent = (LauncherEvent) event.getProperty(LauncherOsgiEventBus.LAUNCHER_EVENT_PROPERTY);
		}

		Object eventSource = event.getProperty(LauncherOsgiEventBus.LAUNCHER_EVENT_SOURCE_PROPERTY);
		// A missing source marker counts as local, the same as events posted by this bus.
		if (eventSource == null) {
			eventSource = LauncherOsgiEventBus.LAUNCHER_EVENT_SOURCE_OSGI;
		}

		if (launcherEvent.getSource() == null) {
			if (LauncherOsgiEventBus.LAUNCHER_EVENT_SOURCE_OSGI.equals(eventSource)) {
				launcherEvent.setSource(eventBus.getLocalScope());
			} else {
				launcherEvent.setSource(LauncherEvent.Participant.LAUNCHER);
			}
		}

		// Notify all local listeners
		eventBus.notifyLauncherListeners(launcherEvent);

		// Forward locally originated events that are also meant for the launcher
		if (launcherEvent.getScope().contains(LauncherEvent.Participant.LAUNCHER) && launcherEvent.getSource() == eventBus.getLocalScope()) {
			eventBus.sendEvent(launcherEvent);
		}
	}

}
