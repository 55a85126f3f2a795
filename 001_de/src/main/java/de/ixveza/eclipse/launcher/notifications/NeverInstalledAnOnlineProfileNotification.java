/*
 * Defines an info notification linking to the server's "/ehub" page. It fires once the 7-day
 * time-after-first-start condition and the start-count condition with 3 both hold, provided its ID
 * was not shown before and NotificationShownWithinSession does not match.
 */
package de.ixveza.eclipse.launcher.notifications;

import de.ixveza.eclipse.launcher.notifications.conditions.basic.And;
import de.ixveza.eclipse.launcher.notifications.conditions.basic.Not;
import de.ixveza.eclipse.launcher.notifications.conditions.impl.LauncherStartCountCondition;
import de.ixveza.eclipse.launcher.notifications.conditions.impl.NotificationShownCondition;
import de.ixveza.eclipse.launcher.notifications.conditions.impl.NotificationShownWithinSession;
import de.ixveza.eclipse.launcher.notifications.conditions.impl.TimeAfterFirstStartCondition;
import de.ixveza.eclipse.launcher.notifications.conditions.util.TimePeriod;

import java.util.Collections;
import java.util.List;

public class NeverInstalledAnOnlineProfileNotification extends LauncherNotification {

	public static final String ID = "Notifications.neverInstalledAnOnlineProfile";

	public NeverInstalledAnOnlineProfileNotification() {
		super(ID, NotificationType.INFO, ID);
	}
	
	@Override
	protected void doInitialize() {
		// Four parts must all hold, and the two Not parts block it on a previous display of this
		// ID as well as on a display within the session.
		getConditions().add(new And(
			new TimeAfterFirstStartCondition(getContext(), TimePeriod.DAYS, 7),
			new LauncherStartCountCondition(getContext(), 3),
			new Not(new NotificationShownCondition(getContext(), ID)),
			new Not(new NotificationShownWithinSession(getContext()))
		));
	}
	
	@Override
	public List<Object> getMessageParameters() {
		return Collections.<Object>singletonList(getContext().getServer() + "/ehub");
	}
	
}
