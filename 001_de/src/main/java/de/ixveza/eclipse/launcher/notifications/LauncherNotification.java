package de.ixveza.eclipse.launcher.notifications;

import de.ixveza.eclipse.launcher.Launcher;

public abstract class LauncherNotification extends Notification {

	public LauncherNotification(String id, NotificationType type, String messageKey) {
		super(id, type, messageKey);
	}

	public Launcher.MessageType getLauncherMessageType() {
		return toMessageType(getType());
	}

	/**
	 * Any type not listed falls back to NOTIFICATION_INFO.
	 */
	public static Launcher.MessageType toMessageType(NotificationType type) {
		switch (type) {
			case INFO:
				return Launcher.MessageType.NOTIFICATION_INFO;
			case SUCCESS:
				return Launcher.MessageType.NOTIFICATION_SUCCESS;
			case FEEDBACK_SUCCESS:
				return Launcher.MessageType.NOTIFICATION_FEEDBACK_SUCCESS;
			default:
				return Launcher.MessageType.NOTIFICATION_INFO;
		}
	}

}
