/*
 * OSGi component that moves launcher events between the Eclipse event broker, local listeners and
 * the external launcher. activate reads the local scope, looks up the IEventBroker, starts an
 * EventReceiver thread and creates an EventSender job on the bound HTTP client, then subscribes
 * OsgiEventHandler to all launcher topics. Events posted here carry the event object and a source
 * marker in their broker data; the handler passes them to local listeners and hands those also
 * addressed to the launcher to the sender. stop, also run on deactivate, clears the broker first,
 * so later posts return false and the receiver stops itself.
 */
package de.ixveza.eclipse.launcher.oomph.core.events;

import de.ixveza.eclipse.launcher.ApplicationInterface;
import de.ixveza.eclipse.launcher.events.EventBus;
import de.ixveza.eclipse.launcher.events.LauncherEvent;
import de.ixveza.eclipse.launcher.oomph.core.launcher.LauncherHttpBridge;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.EventHandler;

public class LauncherOsgiEventBus extends EventBus {

	/**
	 * Broker property keys: the LauncherEvent object itself, and a marker telling whether the
	 * event came from this process or from the launcher.
	 */
	static final String LAUNCHER_EVENT_PROPERTY = "launcherEventObject";
	static final String LAUNCHER_EVENT_SOURCE_PROPERTY = "launcherEventSource";
	static final String LAUNCHER_EVENT_SOURCE_OSGI = "osgi";

	public static final String TOPIC_LAUNCHER_EVENTS = "de/ixveza/eclipse/launcher/events";
	public static final String TOPIC_LAUNCHER_EVENTS_ALL = TOPIC_LAUNCHER_EVENTS + "/*";
	public static final String TOPIC_CLIENT_EVENTS = "de/ixveza/eclipse/launcher/client/events";
	public static final String TOPIC_CLIENT_EVENTS_ALL = TOPIC_CLIENT_EVENTS + "/*";
	public static final String TOPIC_CLIENT_CONNECT = TOPIC_CLIENT_EVENTS + "/connect";
	public static final String TOPIC_CLIENT_DISCONNECT = TOPIC_CLIENT_EVENTS + "/disconnect";

	public static final String LOCAL_SCOPE_PROPERTY = "localScope";

	private static final String LAUNCHER_EVENT_SOURCE_LAUNCHER = "launcher";

	private final EventHandler osgiEventHandler = new OsgiEventHandler(this);

	private IEventBroker eventBroker;
	private LauncherHttpBridge httpClient;

	private EventReceiver eventReceiver;
	private EventSender eventSender;

	protected void activate(ComponentContext context) {
		Object localScopeProperty = context.getProperties().get(LOCAL_SCOPE_PROPERTY);
		LauncherEvent.Participant localScope = null;
		if (localScopeProperty != null) {
			if (localScopeProperty instanceof LauncherEvent.Participant) {
				localScope = (LauncherEvent.Participant) localScopeProperty;
			} else {
				// Any other value is matched by its enum name; an unknown name makes valueOf throw
				// IllegalArgumentException.
				localScope = LauncherEvent.Participant.valueOf(localScopeProperty.toString());
			}
		}
		this.setLocalScope(localScope);

		BundleContext bundleContext = context.getBundleContext();
		IEclipseContext serviceContext = EclipseContextFactory.getServiceContext(bundleContext);
		eventBroker = serviceContext.get(IEventBroker.class);

		// Both take the client bound before activation; a later setHttpClient does not reach them.
		eventSender = new EventSender(httpClient, localScope);
		eventReceiver = new EventReceiver(this, httpClient, localScope);
		eventReceiver.start();

		eventBroker.subscribe(TOPIC_LAUNCHER_EVENTS_ALL, osgiEventHandler);
	}

	/**
	 * Events sent after stop are dropped.
	 */
	protected void sendEvent(LauncherEvent launcherEvent) {
		if (eventSender != null) {
			eventSender.enqueue(launcherEvent);
		}
	}

	protected void deactivate(ComponentContext context) {
		stop();
	}

	@Override
	public void setApplicationInterface(ApplicationInterface applicationInterface) {
		super.setApplicationInterface(applicationInterface);
	}

	public void unsetApplicationInterface(ApplicationInterface applicationInterface) {
		// Unbinds only if the interface being removed is the one currently set.
		if (this.getApplicationInterface() == applicationInterface)
			super.setApplicationInterface(null);
	}

	public void setHttpClient(LauncherHttpBridge client) {
		httpClient = client;
	}

	public void unsetHttpClient(LauncherHttpBridge client) {
		if (httpClient == client) {
			httpClient = null;
		}
	}

	public void stop() {
		synchronized (this) {
			// Clearing the field under the lock makes doPost and doNotify report false from here
			// on.
			IEventBroker eventBroker = this.eventBroker;
			this.eventBroker = null;

			if (eventBroker != null) {
				eventBroker.unsubscribe(osgiEventHandler);
			}

			if (eventReceiver != null) {
				eventReceiver.shutdown();
				eventReceiver = null;
			}
			if (eventSender != null) {
				eventSender.cancel();
				eventSender = null;
			}
		}
	}


	/**
	 * Posts the event to the OSGi {@link IEventBroker}. The event is flagged
	 * with {@link #LAUNCHER_EVENT_SOURCE_OSGI} to signal it originated locally.
	 */
	public void post(LauncherEvent event) {
		if (event.getSource() == null) {
			event.setSource(getLocalScope());
		}

		doPost(eventTopic(event), getOsgiEventData(event));
	}

	/**
	 * Asynchronous broker post; returns false once stop has cleared the broker, which
	 * EventReceiver treats as a signal to shut down.
	 */
	boolean doPost(String topic, Map<String, Object> eventData) {
		IEventBroker eventBroker = this.eventBroker;
		if (eventBroker != null ) {
			eventBroker.post(topic, eventData);
			return true;
		}

		return false;
	}

	/**
	 * Sends the event to the OSGi {@link IEventBroker}. The event is flagged
	 * with {@link #LAUNCHER_EVENT_SOURCE_OSGI} to signal it originated locally.
	 */
	@Override
	public void notify(LauncherEvent event) {
		if (event.getSource() == null) {
			event.setSource(getLocalScope());
		}

		// Unlike post, IEventBroker.send delivers synchronously, so subscribers have run when
		// notify returns.
		doNotify(eventTopic(event), getOsgiEventData(event));
	}

	boolean postReceivedLauncherEvent(LauncherEvent event) {
		Map<String, Object> eventData = getEventData(event);
		// Marked as launcher-originated, so OsgiEventHandler does not treat the event as local.
		eventData.put(LAUNCHER_EVENT_SOURCE_PROPERTY, LAUNCHER_EVENT_SOURCE_LAUNCHER);
		return doPost(eventTopic(event), eventData);
	}


	private boolean doNotify(String topic, Map<String, Object> eventData) {
		IEventBroker eventBroker = this.eventBroker;
		if (eventBroker != null ) {
			eventBroker.send(topic, eventData);
			return true;
		}

		return false;
	}

	private static Map<String, Object> getOsgiEventData(LauncherEvent event) {
		Map<String, Object> eventData = getEventData(event);
		eventData.put(LAUNCHER_EVENT_SOURCE_PROPERTY, LAUNCHER_EVENT_SOURCE_OSGI);
		return eventData;
	}

	private static Map<String, Object> getEventData(LauncherEvent event) {
		Map<String, Object> eventData = new LinkedHashMap<>();
		// Form fields go in first; the event object and the source marker are added after them and
		// overwrite any form field of the same name.
		eventData.putAll(event.toFormData());
		eventData.put(LAUNCHER_EVENT_PROPERTY, event);
		return eventData;
	}

	protected void notifyLauncherListeners(LauncherEvent event) {
		super.notify(event);
	}


	public static String eventTopic(LauncherEvent event) {
		return eventTopic(event.getClass());
	}

	public static String eventTopic(Class<? extends LauncherEvent> eventType) {
		// The topic is the launcher prefix plus the event name, the same first segment that
		// eventName(String) extracts again.
		return TOPIC_LAUNCHER_EVENTS + "/" + eventName(eventType);
	}

	/**
	 * Works for sub-topics too: only the first segment after the prefix selects the class.
	 */
	protected static Class<? extends LauncherEvent> topicEventClass(String eventTopic) throws ClassNotFoundException {
		String eventName = eventName(eventTopic);
		return eventClass(eventName);
	}

	/**
	 * For example, "de/ixveza/eclipse/launcher/events/abc/x" gives "abc". Topics outside the
	 * prefix, or under meta, throw IllegalArgumentException.
	 */
	protected static String eventName(String eventTopic) {
		if (!eventTopic.startsWith(TOPIC_LAUNCHER_EVENTS + "/")) {
			throw new IllegalArgumentException();
		}
		if (eventTopic.startsWith(TOPIC_LAUNCHER_EVENTS + "/meta/")) {
			throw new IllegalArgumentException();
		}

		String eventName = eventTopic.substring(TOPIC_LAUNCHER_EVENTS.length() + 1);
		int subTopicIndex = eventName.indexOf('/');
		if (subTopicIndex != -1) {
			eventName = eventName.substring(0, subTopicIndex);
		}

		return eventName;
	}
}
