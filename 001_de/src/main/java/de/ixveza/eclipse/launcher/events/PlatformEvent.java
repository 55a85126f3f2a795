/*
 * Base class for launcher events that can be turned into URL-encoded form strings and rebuilt from
 * them. Reading and writing fields is done by an HttpFormSerializer, built once per concrete event
 * class and kept in a shared static map. Both string forms start with the occuredAt timestamp and
 * the event name, followed by either the full field data or the subset from externalEventData. The
 * static event methods look up the class by name through EventBus, create it with its no-argument
 * constructor, and fill its fields from the decoded data.
 */
package de.ixveza.eclipse.launcher.events;

import de.ixveza.eclipse.launcher.utils.HttpUtils;
import de.ixveza.eclipse.launcher.utils.StringUtils;
import de.ixveza.platform.analytics.UsageEvent;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public abstract class PlatformEvent implements Serializable, UsageEvent {
	private static final long serialVersionUID = 1L;

	/** Event parameter name for the event - the EventBus.eventName(EVENT_CLASS). */
	private static final String EVENT_TYPE_PARAMETER = "event";
	/** Event parameter name for the timestamp of the event origin. */
	private static final String OCCURED_AT_PARAMETER = "occuredAt";

	public static enum Participant {
		LAUNCHER, INSTALLER, ECLIPSE, SERVER, UNKNOWN
	}

	/**
	 * Per-class serializer cache. Entries are created lazily by registerEventType and rebuilt by
	 * resetPropertyDescriptors.
	 */
	private static final ConcurrentMap<Class<? extends PlatformEvent>, HttpFormSerializer> serializers =
			new ConcurrentHashMap<Class<? extends PlatformEvent>, HttpFormSerializer>();

	public static final Set<Participant> ALL = Collections.unmodifiableSet(EnumSet.allOf(Participant.class));

	/**
	 * KNOWN holds every participant except UNKNOWN and is the default scope.
	 */
	public static final Set<Participant> KNOWN;
	public static final Set<Participant> LOCAL;
	public static final Set<Participant> ECLIPSE;
	public static final Set<Participant> INSTALLER;
	public static final Set<Participant> SERVER;

	static {
		EnumSet<Participant> values = EnumSet.allOf(Participant.class);
		values.remove(Participant.UNKNOWN);
		KNOWN = Collections.unmodifiableSet(values);

		values = EnumSet.of(Participant.LAUNCHER, Participant.INSTALLER, Participant.ECLIPSE);
		LOCAL = Collections.unmodifiableSet(values);

		values = EnumSet.of(Participant.LAUNCHER, Participant.ECLIPSE);
		ECLIPSE = Collections.unmodifiableSet(values);

		values = EnumSet.of(Participant.LAUNCHER, Participant.INSTALLER);
		INSTALLER = Collections.unmodifiableSet(values);

		values = EnumSet.of(Participant.LAUNCHER, Participant.SERVER);
		SERVER = Collections.unmodifiableSet(values);
	}

	private final long occuredAt;

	private String version;

	/**
	 * Source and filter are transient, so a Java-deserialized event has both null. A null filter
	 * means nothing is removed from the scope.
	 */
	private transient Participant source;
	private transient Set<Participant> filter;

	/**
	 * The class is registered before any field is set, so an event type whose properties cannot be
	 * introspected fails here with UnsupportedOperationException.
	 */
	PlatformEvent(String version) {
		registerEventType(getClass());
		occuredAt = System.currentTimeMillis();
		this.version = version;
	}

	public Set<Participant> getDefaultScope() {
		return KNOWN;
	}

	/**
	 * The default sets are unmodifiable, so the filter is applied to an EnumSet copy. Example:
	 * default KNOWN with filter {SERVER} gives {LAUNCHER, INSTALLER, ECLIPSE}.
	 */
	public final Set<Participant> getScope() {
		Set<Participant> scope = getDefaultScope();
		if (filter != null) {
			scope = EnumSet.copyOf(scope);
			scope.removeAll(filter);
		}
		return scope;
	}

	public Participant getSource() {
		return source;
	}

	public void setSource(Participant source) {
		this.source = source;
	}

	public long getOccuredAt() {
		return occuredAt;
	}

	protected final void populateEvent(final Map<String, ?> data) {
		// Null or empty data leaves the fields as the constructor set them.
		if (data != null && !data.isEmpty()) {
			registerEventType(getClass()).populateEvent(this, data);
		}
	}

	/** Shall be used to serialize the event locally. */
	public final String toFormString() {
		// Uses every field the serializer maps, unlike toExternalForm.
		return createEventFormData(toRawFormString());
	}

	/** Shall be used to serialize the event locally. */
	String toRawFormString() {
		Map<String, String> formData = registerEventType(getClass()).getFormData(this);
		return HttpUtils.toFormUrlEncoded(formData);
	}

	public Map<String, String> toFormData() {
		final Map<String, String> formData = registerEventType(this.getClass()).getFormData(this);
		// The two header keys are added after the field data, so they overwrite any property that
		// has the same name.
		formData.put(OCCURED_AT_PARAMETER, String.valueOf(this.occuredAt));
		formData.put(EVENT_TYPE_PARAMETER, this.eventName());
		return formData;
	}

	/**
	 * Shall be used to serialize the event to be published outside the launcher.
	 */
	public final String toExternalForm() {
		return createEventFormData(externalEventData());
	}

	private String createEventFormData(String eventFormData) {
		// occuredAt is turned into a String first, so MessageFormat does not apply locale digit
		// grouping. The result looks like "occuredAt=1700000000000&event=Name".
		String formString =
				MessageFormat.format("{0}={1}&{2}={3}", OCCURED_AT_PARAMETER, String.valueOf(occuredAt),
						EVENT_TYPE_PARAMETER, eventName());
		if (!StringUtils.isNullOrEmpty(eventFormData))
			formString += "&" + eventFormData;
		return formString;
	}

	/**
	 * Shall be used to serialize the event to be published outside the launcher. Fields with
	 * sensitive information shall be excluded from here.
	 */
	protected String externalEventData() {
		// Returning null leaves the external form with only the timestamp and event name.
		return null;
	}

	public final String eventName() {
		// EventBus only reads the simple name, so the cast is safe.
		return EventBus.eventName((Class<? extends LauncherEvent>) (Class<?>) this.getClass());
	}

	public static PlatformEvent event(String formString) throws IllegalArgumentException {
		Map<String, String> data = HttpUtils.fromFormUrlEncoded(formString);
		// The event key is removed so it is not passed to populateEvent as a property.
		String eventName = data.remove(EVENT_TYPE_PARAMETER);
		return PlatformEvent.event(eventName, data);
	}

	public static PlatformEvent event(String eventName, final Map<String, ?> data) {
		final PlatformEvent event;
		try {
			Class<? extends PlatformEvent> eventClass = EventBus.eventClass(eventName).asSubclass(PlatformEvent.class);
			// Any failure, such as an unknown name, a class that is not a PlatformEvent, or no
			// usable no-argument constructor, becomes an IllegalArgumentException.
			event = eventClass.newInstance();
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
		event.populateEvent(data);
		return event;
	}

	public String getVersion() {
		return version;
	}

	@Override
	public String toString() {
		// Uses the external form, so only fields chosen by externalEventData appear in logs.
		return new StringBuilder("LauncherEvent [").append(this.toExternalForm()).append("]").toString();
	}

	public static Map<String, PropertyDescriptor> getPropertyDescriptors(
			Class<? extends PlatformEvent> eventType) {
		Map<String, PropertyDescriptor> propertyDescriptors = registerEventType(eventType).propertyDescriptors;
		// A serializer with no descriptors gives an empty map. Callers always get a read-only
		// view.
		return propertyDescriptors == null ? Collections.emptyMap() : Collections
				.unmodifiableMap(propertyDescriptors);
	}

	public static void resetPropertyDescriptors(Class<? extends PlatformEvent> eventType) {
		// Only a type that was already cached is rebuilt. The lock is the same one
		// registerEventType uses, so no other thread can insert an entry for it in between.
		synchronized (serializers) {
			HttpFormSerializer removed = serializers.remove(eventType);
			if (removed != null) {
				registerEventType(eventType);
			}
		}
	}

	private static HttpFormSerializer registerEventType(Class<? extends PlatformEvent> eventType) {
		// Double-checked lookup: the lock-free get serves the common case, and the second get
		// under the lock stops two threads from building the same serializer.
		HttpFormSerializer serializer = serializers.get(eventType);
		if (serializer == null) {
			synchronized (serializers) {
				serializer = serializers.get(eventType);
				if (serializer == null) {
					try {
						serializer = new HttpFormSerializer(eventType);
						serializers.putIfAbsent(eventType, serializer);
					} catch (IntrospectionException e) {
						throw new UnsupportedOperationException("Serialization not supported for "
								+ eventType, e);
					}
				}
			}
		}
		return serializer;
	}

	@Override
	public String payload() {
		return toExternalForm();
	}

	@Override
	public String eventId() {
		return eventName();
	}

	@Override
	public String productVersion() {
		// This is a fixed string and does not depend on the event's version field.
		return "Example Launcher/3.0.1";
	}
}
