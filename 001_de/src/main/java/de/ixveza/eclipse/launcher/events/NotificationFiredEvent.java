/*
 * Event carrying the id of a fired notification, written into the form data under the key
 * notificationId.
 */
package de.ixveza.eclipse.launcher.events;

import de.ixveza.eclipse.launcher.utils.HttpUtils;

public class NotificationFiredEvent extends LauncherEvent {

  private static final long serialVersionUID = 1L;
  private final String notificationId;

  public NotificationFiredEvent(final String notificationId) {
    this.notificationId = notificationId;
  }

  @Override
  protected String eventFormData() {
    return HttpUtils.toFormUrlEncoded("notificationId", notificationId);
  }
  
}
