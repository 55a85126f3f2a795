package de.ixveza.eclipse.launcher.events;

import de.ixveza.eclipse.launcher.communication.utils.RequestTemplate;
import de.ixveza.eclipse.launcher.utils.HttpUtils;
import de.ixveza.platform.analytics.UsageEvent;

import java.beans.IntrospectionException;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * Every event is serialized as its timestamp and its event name, followed by any fields the
 * subclass adds in eventFormData.
 */
public abstract class LauncherEvent implements Serializable, UsageEvent {

  private static final long serialVersionUID = 1L;
  private static final String EVENT_TYPE_PARAMETER = "event";
  private static final String OCCURED_AT_PARAMETER = "occuredAt";

  /** The parts of the platform that exchange events. */
  public static enum Participant {
    LAUNCHER, INSTALLER, ECLIPSE, SERVER, UNKNOWN
  }

  /** Every participant except UNKNOWN; the default scope. */
  public static final Set<Participant> KNOWN = Collections.unmodifiableSet(EnumSet.complementOf(EnumSet.of(Participant.UNKNOWN)));
  public static final Set<Participant> LOCAL = Collections.unmodifiableSet(EnumSet.of(Participant.LAUNCHER, Participant.INSTALLER, Participant.ECLIPSE));
  public static final Set<Participant> ECLIPSE = Collections.unmodifiableSet(EnumSet.of(Participant.LAUNCHER, Participant.ECLIPSE));

  private final long occuredAt;

  /** Transient, so it is neither serialized nor taken as a form property. */
  private transient Participant source;
  
  LauncherEvent() {
    this.occuredAt = System.currentTimeMillis();
  }

  public long getOccuredAt() {
    return occuredAt;
  }

  /**
   * The participants this event is meant for.
   */
  public Set<Participant> getDefaultScope() {
    return KNOWN;
  }

  public Set<Participant> getScope() {
    return getDefaultScope();
  }

  /**
   * The participant the event came from, or null while it is unknown.
   */
  public Participant getSource() {
    return source;
  }

  public void setSource(final Participant source) {
    this.source = source;
  }

  /**
   * Sets the event's bean properties (getter and setter) from the data; other keys, such as
   * occuredAt, are ignored. Subclasses may override this.
   */
  @SuppressWarnings("unchecked")
  protected void initValues(final Map<?, ?> data) {
    try {
      new HttpFormSerializer(getClass()).populateEvent(this, (Map<String, ?>) data);
    } catch (final IntrospectionException e) {
      throw new IllegalArgumentException("Unsupported data", e);
    }
  }

  public String toFormString() {
    // String.valueOf keeps MessageFormat from grouping the digits. This gives, for example,
    // "occuredAt=1700000000000&event=Feedback".
    String formString = MessageFormat.format("{0}={1}&{2}={3}",
        OCCURED_AT_PARAMETER, String.valueOf(occuredAt),
        EVENT_TYPE_PARAMETER, eventName());
    
    final String eventFormData = eventFormData();
    if (eventFormData != null && !"".equals(eventFormData)) {
      formString += "&" + eventFormData;
    }

    return formString;
  }

  protected String eventFormData() {
    return externalEventData();
  }

  /**
   * The event's data for the outside of the launcher; {@link #eventFormData()} returns it unless
   * a subclass overrides that.
   */
  protected String externalEventData() {
    return null;
  }

  public Map<String, String> toFormData() {
    return HttpUtils.fromFormUrlEncoded(toFormString());
  }

  public String getVersion() {
    return RequestTemplate.VERSION;
  }

  @Override
  public String eventId() {
    return eventName();
  }

  @Override
  public String productVersion() {
    return getVersion();
  }

  @Override
  public String payload() {
    return toFormString();
  }

  public final String eventName() {
    return EventBus.eventName(getClass());
  }

  public static LauncherEvent event(final String formString) throws IllegalArgumentException {
    final Map<String, String> data = HttpUtils.fromFormUrlEncoded(formString);
    // The event key is removed so it isn't passed on to initValues.
    final String eventName = data.remove(EVENT_TYPE_PARAMETER);
    return event(eventName, data);
  }

  public static LauncherEvent event(final String eventName, final Map<?, ?> data) {
    final LauncherEvent event;
    // Any failure to find or instantiate the class is rethrown as IllegalArgumentException.
    try {
      final Class<? extends LauncherEvent> eventClass = EventBus.eventClass(eventName);
      event = eventClass.newInstance();
    } catch (final Exception e) {
      throw new IllegalArgumentException(e);
    }
    event.initValues(data);
    return event;
  }
  
  @Override
  public String toString() {
    return "LauncherEvent [" + toFormString() + "]";
  }
  
}
