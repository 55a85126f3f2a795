// Stand-in for Mylyn: only what the project calls.
package org.eclipse.mylyn.commons.notifications.core;

/**
 * A notification for the user, identified by the kind of event it reports.
 */
public abstract class AbstractNotification {
	protected AbstractNotification(String eventId) {
	}

	public abstract String getLabel();

	public abstract String getDescription();
}
