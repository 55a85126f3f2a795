/*
 * Holds when the parent check reports a shown notification and the entry returned by last()
 * occurred less than eight hours ago; in every other case it is false.
 */
package de.ixveza.eclipse.launcher.notifications.conditions.impl;

import de.ixveza.eclipse.launcher.model.NotificationContext;
import de.ixveza.eclipse.launcher.model.NotificationFiredInfo;

import java.util.Calendar;
import java.util.Date;

public class NotificationShownWithinSession extends NotificationShownCondition {
	
	private static final int HOURS_BETWEEN_NOTIFICATIONS = 8;

	public NotificationShownWithinSession(NotificationContext context) {
		super(context);
	}
	
	@Override
	public boolean evaluate() {
		boolean notificationShown = super.evaluate();
		
		if(notificationShown) {
			NotificationFiredInfo lastNotification = getContext().getFiredNotifications().last();
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(lastNotification.getOccuredAt());
			// Example: if the last notification was shown at 20:00, the window ends at 04:00 the
			// next day, because add rolls over into the date.
			calendar.add(Calendar.HOUR_OF_DAY, HOURS_BETWEEN_NOTIFICATIONS);
			
			// Strictly before, so exactly eight hours later already counts as outside the window.
			return new Date().before(calendar.getTime());
		} else {
			return false;
		}
	}
}
