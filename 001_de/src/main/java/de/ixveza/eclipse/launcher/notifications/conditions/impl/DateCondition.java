/*
 * Compares the current time with a fixed date: Before holds while now is earlier, and After holds
 * once now is later.
 */
package de.ixveza.eclipse.launcher.notifications.conditions.impl;

import de.ixveza.eclipse.launcher.notifications.conditions.basic.Condition;

import java.util.Date;

public abstract class DateCondition implements Condition {

	private final Date date;

	public static class Before extends DateCondition {
		public Before(Date beforeDate) {
			super(beforeDate);
		}
		
		@Override
		public boolean evaluate() {
			// Strict comparison: at exactly the stored date, both Before and After are false.
			return new Date().before(getDate());
		}
	}
	
	public static class After extends DateCondition {
		public After(Date afterDate) {
			super(afterDate);
		}
		
		@Override
		public boolean evaluate() {
			return new Date().after(getDate());
		}
	}

	/**
	 * Private, so only the nested Before and After classes can extend this class.
	 */
	private DateCondition(Date date) {
		this.date = date;
	}

	public Date getDate() {
		return this.date;
	}



}
