package de.ixveza.eclipse.launcher.notifications;

import de.ixveza.eclipse.launcher.Messages;
import de.ixveza.eclipse.launcher.model.NotificationContext;
import de.ixveza.eclipse.launcher.notifications.conditions.basic.Condition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A message shown to the user once all its conditions hold. Subclasses add their conditions in
 * doInitialize, which runs after the manager has set the context.
 */
public abstract class Notification {

	private final String id;
	private final NotificationType type;
	private final String messageKey;
	private final List<Condition> conditions = new ArrayList<>();
	private NotificationContext context;

	public Notification(String id, NotificationType type, String messageKey) {
		this.id = id;
		this.type = type;
		this.messageKey = messageKey;
	}

	public String getId() {
		return id;
	}

	public NotificationType getType() {
		return type;
	}

	/**
	 * The message template from the bundle; its placeholders are filled with getMessageParameters.
	 */
	public String getMessage() {
		return Messages.getString(messageKey);
	}

	public List<Object> getMessageParameters() {
		return Collections.emptyList();
	}

	public List<Condition> getConditions() {
		return conditions;
	}

	public NotificationContext getContext() {
		return context;
	}

	public void setContext(NotificationContext context) {
		this.context = context;
	}

	public void initialize() {
		doInitialize();
	}

	protected abstract void doInitialize();

	public boolean shouldShow() {
		for (Condition condition : conditions) {
			if (!condition.evaluate()) {
				return false;
			}
		}
		return true;
	}
}
