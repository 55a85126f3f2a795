/*
 * Condition that holds when the usage data records at least one initially discovered profile; a
 * null count counts as none.
 */
package de.ixveza.eclipse.launcher.notifications.conditions.impl;

import de.ixveza.eclipse.launcher.model.NotificationContext;
import de.ixveza.eclipse.launcher.notifications.conditions.AbstractCondition;

public class ProfilesDiscoveredCondition extends AbstractCondition {

	public ProfilesDiscoveredCondition(NotificationContext context) {
		super(context);
	}

	@Override
	public boolean evaluate() {
		// The null test must come first, since comparing a null Integer with 0 would unbox it and
		// throw.
		return getLauncherUsageData().getInitiallyDiscoveredProfiles() != null &&
				getLauncherUsageData().getInitiallyDiscoveredProfiles() > 0;
	}

}
