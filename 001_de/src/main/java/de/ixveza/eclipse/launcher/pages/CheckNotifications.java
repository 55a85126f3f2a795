/*
 * A JavaFX background task that asks the launcher's notifications manager which notifications are
 * triggered and, if any are, has the launcher show one and returns the resulting message as the
 * task value; otherwise the value is null.
 */
package de.ixveza.eclipse.launcher.pages;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.LogManager;
import de.ixveza.eclipse.launcher.Message;
import de.ixveza.eclipse.launcher.notifications.Notification;
import de.ixveza.eclipse.launcher.notifications.NotificationsManager;

import java.util.List;
import java.util.logging.Level;

import javafx.concurrent.Task;

public class CheckNotifications extends Task<Message>{

	private Launcher launcher;

	public CheckNotifications(final Launcher launcher){

		this.launcher = launcher;

	}

	@Override
	protected Message call() throws Exception {

		NotificationsManager notificationsManager = launcher.getNotificationsManager();

		LogManager.get().log(Level.FINER, "Checking for notifications...");
		try {
			// Check if there is some Notification trigger available
			List<Notification> triggeredNotifications = notificationsManager.evaluateTriggers();
			if (!triggeredNotifications.isEmpty()) {

				// When several notifications fire at once, only the first in the list is shown and
				// the rest are just logged.
				Notification notificationToShow = triggeredNotifications.get(0);
				if (triggeredNotifications.size() > 1) {
					LogManager.get().log(Level.INFO,"Multiple notifications have been triggered: {0}. Showing only the first notification ({1}).", triggeredNotifications, notificationToShow);
				}
				return launcher.showNotification(notificationToShow);
			} else {
				LogManager.get().log(Level.FINER, "Checking for notifications completed. Triggered notifications: " + (triggeredNotifications.isEmpty() ? 0 : triggeredNotifications));
			}
		} catch (final Exception caught) {
			LogManager.get().log(Level.SEVERE, "Evaluation of notification triggers failed", caught);
		}
		

		return null;
		
	}
	
	

}
