/*
 * True whenever the launcher usage data's first change of a profile name is non-null. The check
 * reads no profile from the model.
 */
package de.ixveza.eclipse.launcher.notifications.conditions.impl;

import de.ixveza.eclipse.launcher.model.NotificationContext;
import de.ixveza.eclipse.launcher.notifications.conditions.AbstractCondition;

public class ProfileNameChangeCondition extends AbstractCondition {

	public ProfileNameChangeCondition(NotificationContext context) {
		super(context);
	}

	@Override
	public boolean evaluate() {
		return getLauncherUsageData().getFirstChangeOfProfileName() != null;
	}
}
