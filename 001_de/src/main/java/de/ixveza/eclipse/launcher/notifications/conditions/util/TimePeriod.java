package de.ixveza.eclipse.launcher.notifications.conditions.util;

import java.util.Calendar;

/**
 * A unit of time, given as the Calendar field that Calendar.add counts in.
 */
public enum TimePeriod {
	DAYS(Calendar.DAY_OF_MONTH);

	private final int calendarField;

	private TimePeriod(int calendarField) {
		this.calendarField = calendarField;
	}

	public int getCalendarField() {
		return calendarField;
	}
}
