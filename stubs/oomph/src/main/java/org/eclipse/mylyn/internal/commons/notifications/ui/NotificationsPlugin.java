// Stand-in for Mylyn: only what the project calls.
package org.eclipse.mylyn.internal.commons.notifications.ui;

import org.eclipse.mylyn.commons.notifications.core.INotificationService;

/**
 * Shows notifications to the user; the stand-in writes them to standard output.
 */
public final class NotificationsPlugin {
	private static final NotificationsPlugin DEFAULT = new NotificationsPlugin();

	private final INotificationService service = notifications -> notifications
			.forEach(notification -> System.out.println(notification.getLabel() + ": " + notification.getDescription()));

	private NotificationsPlugin() {
	}

	public static NotificationsPlugin getDefault() {
		return DEFAULT;
	}

	public INotificationService getService() {
		return service;
	}
}
