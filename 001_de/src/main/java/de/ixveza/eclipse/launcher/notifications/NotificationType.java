/*
 * Kinds of notification the launcher can show, as fixed constants.
 */
package de.ixveza.eclipse.launcher.notifications;

public enum NotificationType {
	INFO, SUCCESS, FEEDBACK_SUCCESS;
}
