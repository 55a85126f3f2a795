package de.ixveza.eclipse.launcher.notifications.conditions.impl;

import de.ixveza.eclipse.launcher.model.NotificationContext;
import de.ixveza.eclipse.launcher.notifications.conditions.AbstractCondition;

/**
 * Represents the condition that the description of a profile was changed in the launcher.
 * 
 *
 */
public class ProfileDescriptionChangeCondition extends AbstractCondition {

	public ProfileDescriptionChangeCondition(NotificationContext context) {
		super(context);
	}

	@Override
	public boolean evaluate() {
		// Only checks that a first description change is recorded, not which profile changed or
		// when.
		return getLauncherUsageData().getFirstChangeOfProfileDescription() != null;
	}
}
