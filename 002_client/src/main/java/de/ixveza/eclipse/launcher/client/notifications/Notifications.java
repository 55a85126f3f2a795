/*
 * Posts one desktop notification through the Mylyn notification service found in the OSGi service
 * registry, and does nothing when no such service is registered. The service is acquired before
 * each post and released afterwards.
 */
package de.ixveza.eclipse.launcher.client.notifications;

import java.util.Collections;

import org.eclipse.mylyn.commons.notifications.core.INotificationService;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/** Static helper methods for publishing desktop notifications */
public class Notifications {

	private static final String NOTIFICATION_ID = "de.ixveza.eclipse.launcher.client.notification";

	/**
	 * Publish desktop notification.
	 *
	 * @param label short description
	 * @param body longer description
	 */
	public static void post(String label, String body) {
		final BundleContext context = FrameworkUtil.getBundle(Notifications.class).getBundleContext();
		final ServiceReference<INotificationService> serviceReference =
				context.getServiceReference(INotificationService.class);
		// With no registered service the notification is dropped without any error.
		if (serviceReference == null) {
			return;
		}
		try {
			final INotificationService service = context.getService(serviceReference);
			final GenericNotification notification = new GenericNotification(NOTIFICATION_ID);
			notification.setLabel(label);
			notification.setDescription(body);
			service.notify(Collections.singletonList(notification));
		} finally {
			// Releasing in finally returns the service use count even when notify throws.
			context.ungetService(serviceReference);
		}
	}
}
