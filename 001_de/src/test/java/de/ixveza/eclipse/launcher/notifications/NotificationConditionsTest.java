/*
 * Tests when the never-shared-a-profile notification is offered by the manager, and how the
 * notification context finds fired notifications.
 */
package de.ixveza.eclipse.launcher.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import de.ixveza.eclipse.launcher.model.LauncherUsageData;
import de.ixveza.eclipse.launcher.model.Model;
import de.ixveza.eclipse.launcher.model.NotificationContext;
import de.ixveza.eclipse.launcher.model.NotificationFiredInfo;

public class NotificationConditionsTest {

	@Test
	public void neverSharedNotificationShowsOnlyUntilItWasShown() {
		Model model = new Model();
		LauncherUsageData usage = model.getLauncherUsageData();
		// A first start eight days back and three launcher starts give the usage this test needs
		// for the notification's trigger to hold. Firing it once must then drop it from the
		// evaluated triggers.
		usage.setFirstLauncherStart(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8)));
		usage.setLauncherUsageCount(3);
		NotificationsManager manager = new NotificationsManager(model.getNotificationContext());
		NeverSharedAProfileNotification notification = new NeverSharedAProfileNotification();
		manager.registerNotification(notification);

		assertEquals(1, manager.evaluateTriggers().size());
		assertTrue(manager.fireNotification(notification));
		assertTrue(manager.evaluateTriggers().isEmpty());
	}

	@Test
	public void notificationsFiredAtTheSameTimeAreBothRecorded() {
		NotificationContext context = new Model().getNotificationContext();
		NeverSharedAProfileNotification notification = new NeverSharedAProfileNotification();
		Date at = new Date();
		context.getFiredNotifications().add(new NotificationFiredInfo("another", at));
		// The second record is for the notification's own id, with an equal but separate Date at
		// the same instant as another id's record. hasFiredNotification must still find it.
		context.getFiredNotifications().add(new NotificationFiredInfo(notification.getId(), new Date(at.getTime())));
		assertTrue(context.hasFiredNotification(notification));
	}
}
