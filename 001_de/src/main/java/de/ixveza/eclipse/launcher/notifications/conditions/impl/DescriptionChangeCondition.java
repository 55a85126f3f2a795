package de.ixveza.eclipse.launcher.notifications.conditions.impl;

import de.ixveza.eclipse.launcher.model.NotificationContext;
import de.ixveza.eclipse.launcher.notifications.conditions.AbstractCondition;

/**
 * Checks if a profile description was changed.
 * For now only changes recorded in LauncherUsageData are checked.
 */
public class DescriptionChangeCondition extends AbstractCondition {

	public DescriptionChangeCondition(NotificationContext context) {
		super(context);
	}

	@Override
	public boolean evaluate() {
		// True once a first description change is recorded in the usage data. Only its presence
		// matters, not its value.
		return getLauncherUsageData().getFirstChangeOfProfileDescription() != null;
	}
}
