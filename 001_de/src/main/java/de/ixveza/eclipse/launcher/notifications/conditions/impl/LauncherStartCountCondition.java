package de.ixveza.eclipse.launcher.notifications.conditions.impl;

import de.ixveza.eclipse.launcher.model.NotificationContext;
import de.ixveza.eclipse.launcher.notifications.conditions.AbstractCondition;

/**
 * Condition that is true if the launcher was started at least a specified number of times.
 * 
 *
 */
public class LauncherStartCountCondition extends AbstractCondition {

	private final int minimumStartCount;

	public LauncherStartCountCondition(NotificationContext context, int minimumStartCount) {
		super(context);
		this.minimumStartCount = minimumStartCount;
	}

	@Override
	public boolean evaluate() {
		// Inclusive: with minimumStartCount 3, a usage count of exactly 3 already passes.
		return getLauncherUsageData().getLauncherUsageCount() >= minimumStartCount;
	}
}
