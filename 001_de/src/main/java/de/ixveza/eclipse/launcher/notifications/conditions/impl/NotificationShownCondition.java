package de.ixveza.eclipse.launcher.notifications.conditions.impl;

import de.ixveza.eclipse.launcher.model.NotificationContext;
import de.ixveza.eclipse.launcher.model.NotificationFiredInfo;
import de.ixveza.eclipse.launcher.notifications.conditions.AbstractCondition;

import java.util.SortedSet;

/**
 * Condition that is true if any notification was shown before. Optionally, pass in a notification ID and the condition will be true only if that specific
 * notification was shown before.
 * 
 */
public class NotificationShownCondition extends AbstractCondition {

	private final String notificationId;

	public NotificationShownCondition(NotificationContext context) {
		this(context, null);
	}

	public NotificationShownCondition(NotificationContext context, String notificationId) {
		super(context);
		this.notificationId = notificationId;
	}

	@Override
	public boolean evaluate() {
		SortedSet<NotificationFiredInfo> firedNotifications = getContext().getFiredNotifications();
		// With no ID, any fired notification counts, so an empty set gives false.
		if (notificationId == null) {
			return !firedNotifications.isEmpty();
		}

		// The set's sort order is irrelevant here. IDs must match exactly through equals,
		// including case.
		for (NotificationFiredInfo notificationInfo : firedNotifications) {
			if (notificationId.equals(notificationInfo.getNotificationId())) {
				return true;
			}
		}

		return false;
	}
}
