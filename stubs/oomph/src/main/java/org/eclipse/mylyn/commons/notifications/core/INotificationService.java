// Stand-in for Mylyn: only what the project calls.
package org.eclipse.mylyn.commons.notifications.core;

import java.util.List;

public interface INotificationService {
	void notify(List<? extends AbstractNotification> notifications);
}
