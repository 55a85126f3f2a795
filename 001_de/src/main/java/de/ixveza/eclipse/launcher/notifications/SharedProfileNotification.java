/*
 * Defines a success notification whose single And condition needs an upload count of exactly 1
 * together with both a profile name change and a profile description change. Its conditions are
 * built from the context that the manager sets before calling initialize.
 */
package de.ixveza.eclipse.launcher.notifications;

import de.ixveza.eclipse.launcher.notifications.conditions.basic.And;
import de.ixveza.eclipse.launcher.notifications.conditions.impl.ProfileDescriptionChangeCondition;
import de.ixveza.eclipse.launcher.notifications.conditions.impl.ProfileNameChangeCondition;
import de.ixveza.eclipse.launcher.notifications.conditions.impl.ProfileUploadCountCondition;

public class SharedProfileNotification extends LauncherNotification {
	public static final String ID = "Notifications.sharedAProfile";

	public SharedProfileNotification() {
		super(ID, NotificationType.SUCCESS, ID);
	}

	@Override
	protected void doInitialize() {
		getConditions().add(new And(
			new ProfileUploadCountCondition.Equal(getContext(), 1),
			new ProfileNameChangeCondition(getContext()),
			new ProfileDescriptionChangeCondition(getContext())
		));
	}
}
