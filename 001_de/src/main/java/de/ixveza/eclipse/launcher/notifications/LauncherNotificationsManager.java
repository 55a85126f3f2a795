/*
 * Extends the notification manager with launcher wiring. On construction it stores the server base
 * URL in the shared context. On a LoginEvent it loads the notifications already fired from the
 * server inside a launcher task. Each fire the base class accepts is then posted to the launcher's
 * event bus as a NotificationFiredEvent.
 */
package de.ixveza.eclipse.launcher.notifications;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.events.LauncherEvent;
import de.ixveza.eclipse.launcher.events.LauncherListener;
import de.ixveza.eclipse.launcher.events.LoginEvent;
import de.ixveza.eclipse.launcher.events.NotificationFiredEvent;
import de.ixveza.eclipse.launcher.model.NotificationContext;
import de.ixveza.eclipse.launcher.model.NotificationFiredInfo;

import java.text.MessageFormat;
import java.util.List;

import javafx.concurrent.Task;

public class LauncherNotificationsManager extends NotificationsManager implements LauncherListener<LauncherEvent> {
	
	private final Launcher launcher;

	public LauncherNotificationsManager(Launcher launcher, NotificationContext context) {
		super(context);
		this.launcher = launcher;
		init();
	}
	
	private void init() {
		String server = MessageFormat.format("{0}://{1}",
				launcher.getCommunicationProtocol(),
				launcher.getAbsolutePathToApplication());
		getContext().setServer(server);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void notify(LauncherEvent event) {
		if (event instanceof LoginEvent) {
			fetchFiredNotifications();
		}
	}
	
	@Override
	public boolean fireNotification(Notification notification) {
		boolean notificationFired = super.fireNotification(notification);
		if (notificationFired) {
			launcher.getEventBus().post(new NotificationFiredEvent(notification.getId()));
		}
		return notificationFired;
	}

	private void fetchFiredNotifications() {
		launcher.start(new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				// Server entries are merged into the context's fired set, which
				// lastNotificationTimeInHours reads to time the display interval.
				List<NotificationFiredInfo> firedNotifications = launcher.getCommunication().readFiredNotifications();
				getContext().getFiredNotifications().addAll(firedNotifications);
				return null;
			}
		}, false);
	}
	
}
