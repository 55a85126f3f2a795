/*
 * Defines an info notification pointing to the profile-editing support page when all five of its
 * conditions hold at once.
 */
package de.ixveza.eclipse.launcher.notifications;

import de.ixveza.eclipse.launcher.notifications.conditions.basic.And;
import de.ixveza.eclipse.launcher.notifications.conditions.basic.Not;
import de.ixveza.eclipse.launcher.notifications.conditions.impl.LauncherStartCountCondition;
import de.ixveza.eclipse.launcher.notifications.conditions.impl.NotificationShownWithinSession;
import de.ixveza.eclipse.launcher.notifications.conditions.impl.ProfileInstalledCondition;
import de.ixveza.eclipse.launcher.notifications.conditions.impl.ProfileNameChangeCondition;
import de.ixveza.eclipse.launcher.notifications.conditions.impl.PublishedProfileCondition;

import java.util.Collections;
import java.util.List;

/**
 * Someone has started the Launcher more than one time and still using the
 * default name?
 */
public class NeverChangedAProfileNameAndNeverSharedNotification extends LauncherNotification {

	public static final String ID = "Notifications.neverChangedAProfileNameNeverShared";

	public NeverChangedAProfileNameAndNeverSharedNotification() {
		super(ID, NotificationType.INFO, ID);
	}

	@Override
	public void doInitialize() {
		// All five must hold: the start-count condition with 2, no profile name change, no
		// published profile, not shown within the session, and an installed profile. Unlike
		// several other notifications here, it has no NotificationShownCondition on its own ID.
		this.getConditions().add(new And(
				new LauncherStartCountCondition(getContext(), 2),
				new Not(new ProfileNameChangeCondition(getContext())),
				new Not(new PublishedProfileCondition(getContext())),
				new Not(new NotificationShownWithinSession(getContext())),
				new ProfileInstalledCondition(getContext())));
	}

	@Override
	public List<Object> getMessageParameters() {
		// If the context's server was never set, string concatenation yields "null/support#edit".
		return Collections.<Object>singletonList(getContext().getServer() + "/support#edit");
	}

}
