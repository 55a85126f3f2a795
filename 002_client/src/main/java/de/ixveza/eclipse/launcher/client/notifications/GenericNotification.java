/*
 * Mylyn notification whose label and description are plain fields, set after construction and null
 * until their setters are called.
 */
package de.ixveza.eclipse.launcher.client.notifications;

import org.eclipse.mylyn.commons.notifications.core.AbstractNotification;

/** A notification with a plain label and description, posted by {@link Notifications}. */
public class GenericNotification extends AbstractNotification {

	private String label;

	private String description;

	public GenericNotification(String eventId) {
		// The event id is passed unchanged to the Mylyn base class.
		super(eventId);
	}

	@Override
	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
