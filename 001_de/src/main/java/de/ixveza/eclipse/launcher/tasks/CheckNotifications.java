/*
 * Runs as a JavaFX background Task that evaluates notification triggers and shows at most one
 * notification, returning the Message the launcher produces for it.
 */
package de.ixveza.eclipse.launcher.tasks;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.Message;
import de.ixveza.eclipse.launcher.notifications.Notification;
import de.ixveza.eclipse.launcher.notifications.NotificationsManager;
import de.ixveza.eclipse.launcher.utils.LogManager;

import java.util.List;
import java.util.logging.Level;

import javafx.concurrent.Task;

public class CheckNotifications extends Task<Message> {

	private Launcher launcher;

	public CheckNotifications(Launcher launcher) {
		this.launcher = launcher;
	}

	@Override
	protected Message call() throws Exception {
		NotificationsManager notificationsManager = launcher.getNotificationsManager();
		LogManager.get().log(Level.FINER, "Checking for notifications...");
		try {
			List<Notification> triggeredNotifications = notificationsManager.evaluateTriggers();
			// Only the first triggered notification is shown; the rest are only logged.
			if (!triggeredNotifications.isEmpty()) {
				Notification notificationToShow = triggeredNotifications.get(0);
				if (triggeredNotifications.size() > 1) {
					LogManager.get().log(Level.INFO, "Multiple notifications have been triggered: {0}. Showing only the first notification ({1}).",
						triggeredNotifications, notificationToShow);
				}
				return launcher.showNotification(notificationToShow);
			} else {
				LogManager.get().log(Level.FINER, "Checking for notifications completed. Triggered notifications: " + (!triggeredNotifications.isEmpty() ? triggeredNotifications : 0));
			}
		} catch (Exception e) {
			LogManager.get().log(Level.SEVERE, "Evaluation of notification triggers failed", e);
		}
		return null;
	}

}
