/*
 * Base for the launcher's notifications; it maps a notification's type to the launcher's
 * MessageType for display.
 */
package de.ixveza.eclipse.launcher.notifications;

import de.ixveza.eclipse.launcher.utils.MessageType;

public abstract class LauncherNotification extends Notification {

	public LauncherNotification(String id, NotificationType type, String messageKey) {
		super(id, type, messageKey);
	}

	public MessageType getLauncherMessageType() {
		return toMessageType(getType());
	}

	/**
	 * Unlisted types fall back to NOTIFICATION_INFO, and a null type makes the switch throw
	 * NullPointerException.
	 */
	public static MessageType toMessageType(NotificationType type) {
		switch (type) {
			case INFO:
				return MessageType.NOTIFICATION_INFO;
			case SUCCESS:
				return MessageType.NOTIFICATION_SUCCESS;
			case FEEDBACK_SUCCESS:
				return MessageType.NOTIFICATION_FEEDBACK_SUCCESS;
			default:
				return MessageType.NOTIFICATION_INFO;
		}
	}

}
