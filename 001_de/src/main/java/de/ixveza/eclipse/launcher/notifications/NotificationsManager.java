/*
 * Registers notifications, finds those whose conditions currently hold, and gates firing. A
 * notification whose ID was already fired is refused, and no new one fires until more than 24
 * whole hours have passed since the last recorded fire. Every notification shares the manager's
 * NotificationContext, whose fired set records each accepted fire with its time. Callers can
 * throttle polling with shouldCheckNotifications and markNotificationsChecked, which space checks
 * 5 seconds apart.
 */
package de.ixveza.eclipse.launcher.notifications;

import de.ixveza.eclipse.launcher.LogManager;
import de.ixveza.eclipse.launcher.model.NotificationContext;
import de.ixveza.eclipse.launcher.model.NotificationFiredInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.SortedSet;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

public class NotificationsManager {
	private static final int MINIMUM_NOTIFICATION_INTERVAL = 24; // once per day
	private static final int NOTIFICATION_CHECK_DELTA = 5 * 1000; //check once per 5 seconds

	/**
	 * Zero until markNotificationsChecked runs, so the first shouldCheckNotifications call returns
	 * true.
	 */
	private long nextNotificationCheck;
	private List<Notification> registeredNotifications;
	private final NotificationContext context;

	public NotificationsManager(NotificationContext context) {
		this.context = context;
		this.registeredNotifications = new ArrayList<Notification>();
	}

	public void registerNotification(Notification notification) {
		// The context is set before initialize because doInitialize implementations build their
		// conditions from getContext().
		notification.setContext(context);
		notification.initialize();
		registeredNotifications.add(notification);
	}

	public List<Notification> evaluateTriggers() {
		List<Notification> firedNotifications = new ArrayList<>();
		for (Notification notification : registeredNotifications) {
			if (notification.shouldShow()) {
				firedNotifications.add(notification);
			}
		}
		return firedNotifications;
	}

	private boolean alreadyFired(Notification notification) {
		return getContext().hasFiredNotification(notification);
	}

	public boolean fireNotification(Notification notification) {
		if (notification == null) {
			throw new IllegalArgumentException("Notification to fire must not be null");
		}

		// The checks run in order: an already-fired ID is rejected before the interval is looked
		// at, and only a notification passing both is recorded as fired now.
		if (alreadyFired(notification)) {
			LogManager.get().log(Level.FINER, "Skipping notification with ID {0}. Reason: It was already shown", notification.getId());
			return false;
		} else if (!notificationDisplayIntervalReached()) {
			// Example: a last fire 10 hours ago gives 14 hours left.
			long hoursLeft = MINIMUM_NOTIFICATION_INTERVAL - lastNotificationTimeInHours();
			LogManager.get().log(Level.FINER, "Skipping notification with ID {0}. Reason: Interval for displaying notifications not reached ({1} hours left).", notification.getId(), hoursLeft);
			return false;
		}

		NotificationFiredInfo notificationFiredInfo = new NotificationFiredInfo(notification.getId(), new Date());
		context.getFiredNotifications().add(notificationFiredInfo);
		return true;
	}

	private boolean notificationDisplayIntervalReached() {
		// This is strictly greater on truncated hours, so 24 hours 59 minutes counts as 24 and
		// fails; 25 whole hours are needed.
		return lastNotificationTimeInHours() > MINIMUM_NOTIFICATION_INTERVAL;
	}

	private long lastNotificationTimeInHours() {
		SortedSet<NotificationFiredInfo> firedNotifications = getContext().getFiredNotifications();
		if (firedNotifications.isEmpty()) {
			// With no fires yet, the last fire counts as infinitely long ago, which lets the first
			// notification pass the interval check.
			return Long.MAX_VALUE;
		}
		NotificationFiredInfo last = firedNotifications.last();
		long deltaInMilliseconds = new Date().getTime() - last.getOccuredAt().getTime();
		return TimeUnit.HOURS.convert(deltaInMilliseconds, TimeUnit.MILLISECONDS);
	}

	public boolean shouldCheckNotifications() {
		return System.currentTimeMillis() >= nextNotificationCheck;
	}

	public void markNotificationsChecked() {
		nextNotificationCheck = System.currentTimeMillis() + NOTIFICATION_CHECK_DELTA;
	}

	protected NotificationContext getContext() {
		return context;
	}

}
