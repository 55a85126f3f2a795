/*
 * Base for conditions that need the notification context: subclasses receive the context at
 * construction and read launcher usage data through it, while evaluate is left for them to define.
 */
package de.ixveza.eclipse.launcher.notifications.conditions;

import de.ixveza.eclipse.launcher.model.LauncherUsageData;
import de.ixveza.eclipse.launcher.model.NotificationContext;
import de.ixveza.eclipse.launcher.notifications.conditions.basic.Condition;

public abstract class AbstractCondition implements Condition {

	private NotificationContext context;

	public AbstractCondition(NotificationContext context) {
		this.context = context;
	}

	public NotificationContext getContext() {
		return this.context;
	}
	
	protected LauncherUsageData getLauncherUsageData() {
		return getContext().getLauncherUsageData();
	}
}
