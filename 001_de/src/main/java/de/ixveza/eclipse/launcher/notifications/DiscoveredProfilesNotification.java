/*
 * Info notification about profiles found on first launch: it registers a
 * ProfilesDiscoveredCondition during initialization and supplies the count of initially discovered
 * profiles as its only message parameter.
 */
package de.ixveza.eclipse.launcher.notifications;

import de.ixveza.eclipse.launcher.notifications.conditions.impl.ProfilesDiscoveredCondition;

import java.util.Arrays;
import java.util.List;

public class DiscoveredProfilesNotification extends LauncherNotification {

	public static final String ID = "Notifications.profilesDiscovered"; //$NON-NLS-1$

	public DiscoveredProfilesNotification() {
		super(ID, NotificationType.INFO, ID);
	}
	
	@Override
	protected void doInitialize() {
		getConditions().add(new ProfilesDiscoveredCondition(getContext()));
	}

	@Override
	public List<Object> getMessageParameters() {
		// The count may be null; asList still yields a one-element list.
		return Arrays.<Object>asList(getContext().getLauncherUsageData().getInitiallyDiscoveredProfiles());
	}

}
