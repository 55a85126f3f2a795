package de.ixveza.eclipse.launcher.events;

import de.ixveza.eclipse.launcher.utils.HttpUtils;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Map;

/**
 * Every event is serialized as its timestamp and its event name, followed by any fields the
 * subclass adds in eventFormData.
 */
public abstract class LauncherEvent implements Serializable {

  private static final long serialVersionUID = 1L;
  private static final String EVENT_TYPE_PARAMETER = "event";
  private static final String OCCURED_AT_PARAMETER = "occuredAt";

  private final long occuredAt;
  
  LauncherEvent() {
    this.occuredAt = System.currentTimeMillis();
  }

  public long getOccuredAt() {
    return occuredAt;
  }

  /**
   * The base class accepts only empty data. Subclasses that carry fields must override this, or
   * parsing throws.
   */
  protected void initValues(final Map<?, ?> data) {
    if (!data.isEmpty()) {
      throw new IllegalArgumentException("Unsupported data");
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
    return null;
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
