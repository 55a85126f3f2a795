/*
 * Compares the current time with the first launcher start recorded in the usage data, moved
 * forward by amount units of the calendar field that TimePeriod supplies. If no first start is
 * recorded, it logs a warning and yields false.
 */
package de.ixveza.eclipse.launcher.notifications.conditions.impl;

import de.ixveza.eclipse.launcher.LogManager;
import de.ixveza.eclipse.launcher.model.NotificationContext;
import de.ixveza.eclipse.launcher.notifications.conditions.AbstractCondition;
import de.ixveza.eclipse.launcher.notifications.conditions.util.TimePeriod;

import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;

/**
 * Condition that is true if a specified amount of time has passed since the first start of the launcher.
 * 
 *
 */
public class TimeAfterFirstStartCondition extends AbstractCondition {

	private TimePeriod timePeriod;
	private int amount;

	public TimeAfterFirstStartCondition(NotificationContext context, TimePeriod timePeriod, int amount) {
		super(context);
		this.timePeriod = timePeriod;
		this.amount = amount;
	}

	@Override
	public boolean evaluate() {
		Date firstLauncherStart = getLauncherUsageData().getFirstLauncherStart();
		if (firstLauncherStart == null) {
			LogManager.get().log(Level.WARNING,
					MessageFormat.format("Failed to evaluate {0}: firstLauncherStart is null", getClass().getSimpleName()));
			return false;
		}

		Calendar periodAfterFirstStart = Calendar.getInstance();
		periodAfterFirstStart.setTime(firstLauncherStart);
		// Calendar.add handles rollover. For example, if the field is the month, a first start on
		// 31 January plus 1 gives the last day of February.
		periodAfterFirstStart.add(timePeriod.getCalendarField(), amount);

		// The comparison is strict, so at the exact boundary instant the condition is still false.
		return new Date().after(periodAfterFirstStart.getTime());
	}
}
