/*
 * Defines an info notification linking to the sharing support page. It fires after the 7-day time
 * condition, the start-count condition with 3 and an upload count equal to zero all hold, as long
 * as this ID has not been shown.
 */
package de.ixveza.eclipse.launcher.notifications;

import de.ixveza.eclipse.launcher.notifications.conditions.basic.And;
import de.ixveza.eclipse.launcher.notifications.conditions.basic.Not;
import de.ixveza.eclipse.launcher.notifications.conditions.impl.LauncherStartCountCondition;
import de.ixveza.eclipse.launcher.notifications.conditions.impl.NotificationShownCondition;
import de.ixveza.eclipse.launcher.notifications.conditions.impl.ProfileUploadCountCondition;
import de.ixveza.eclipse.launcher.notifications.conditions.impl.TimeAfterFirstStartCondition;
import de.ixveza.eclipse.launcher.notifications.conditions.util.TimePeriod;

import java.util.Collections;
import java.util.List;

public class NeverSharedAProfileNotification extends LauncherNotification {

	public static final String ID = "Notifications.neverSharedAProfile";

	public NeverSharedAProfileNotification() {
		super(ID, NotificationType.INFO, ID);
	}

	@Override
	public void doInitialize() {
		// Equal with 0 restricts it to contexts without uploads; SharedProfileNotification uses
		// Equal with 1 instead.
		getConditions().add(new And(
				new TimeAfterFirstStartCondition(getContext(), TimePeriod.DAYS, 7),
				new LauncherStartCountCondition(getContext(), 3),
				new ProfileUploadCountCondition.Equal(getContext(), 0),
				new Not(new NotificationShownCondition(getContext(), ID))));
	}

	@Override
	public List<Object> getMessageParameters() {
		return Collections.<Object>singletonList(getContext().getServer() + "/support#share");
	}

}
