/*
 * Defines a success notification that fires when exactly one profile upload has been counted and
 * either the profile name or the description has not been changed in the launcher. doInitialize
 * builds the conditions and joins them in a single And, and that one entry is added to the
 * condition list. The message carries one parameter, a link derived from the context's server
 * value.
 */
package de.ixveza.eclipse.launcher.notifications;

import de.ixveza.eclipse.launcher.notifications.conditions.basic.And;
import de.ixveza.eclipse.launcher.notifications.conditions.basic.Not;
import de.ixveza.eclipse.launcher.notifications.conditions.basic.Or;
import de.ixveza.eclipse.launcher.notifications.conditions.impl.NotificationShownCondition;
import de.ixveza.eclipse.launcher.notifications.conditions.impl.ProfileDescriptionChangeCondition;
import de.ixveza.eclipse.launcher.notifications.conditions.impl.ProfileNameChangeCondition;
import de.ixveza.eclipse.launcher.notifications.conditions.impl.ProfileUploadCountCondition;

import java.util.Collections;
import java.util.List;

public class SharedProfileWithoutNameOrDescriptionNotification extends LauncherNotification {

	public static final String ID = "Notifications.sharedProfileWithoutNameOrDescription";

	public SharedProfileWithoutNameOrDescriptionNotification() {
		super(ID, NotificationType.SUCCESS, ID);

	}

	@Override
	protected void doInitialize() {
		// The first check keeps the notification from repeating once a fired entry with this ID
		// exists. The upload count must equal 1, so a second upload suppresses it.
		getConditions().add(new And(
				new Not(new NotificationShownCondition(getContext(), ID)),
				new ProfileUploadCountCondition.Equal(getContext(), 1),
				new Or(
						// if the name wasn't changed
						new Not(new ProfileNameChangeCondition(getContext())),
						// or the description wasn't changed
						new Not(new ProfileDescriptionChangeCondition(getContext())))));
	}

	@Override
	public List<Object> getMessageParameters() {
		// The only parameter is the server value with /support#edit appended to it.
		return Collections.<Object> singletonList(getContext().getServer()
				+ "/support#edit");
	}
}
