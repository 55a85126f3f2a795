/*
 * Asks for feedback once the condition for 14 days after the launcher's first start holds, and
 * passes the whole number of days elapsed as the message parameter. The nested FollowUp is a
 * notification of type FEEDBACK_SUCCESS that adds no conditions.
 */
package de.ixveza.eclipse.launcher.notifications;

import de.ixveza.eclipse.launcher.notifications.conditions.impl.TimeAfterFirstStartCondition;
import de.ixveza.eclipse.launcher.notifications.conditions.util.TimePeriod;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class FeedbackNotification extends LauncherNotification {

	public static final String ID = "Notifications.Feedback";

	public static class FollowUp extends LauncherNotification {
		public static final String ID = "Notifications.FeedbackFollowUp";

		public FollowUp() {
			super(ID, NotificationType.FEEDBACK_SUCCESS, ID);
		}

		@Override
		protected void doInitialize() {}

	}

	public FeedbackNotification() {
		super(ID, NotificationType.INFO, ID);
	}
	
	@Override
	protected void doInitialize() {
		getConditions().add(new TimeAfterFirstStartCondition(getContext(), TimePeriod.DAYS, 14));
	}

	@Override
	public List<Object> getMessageParameters() {
		Date firstLauncherStart = getContext().getLauncherUsageData().getFirstLauncherStart();
		// TimeUnit.convert truncates, so 15 days and 20 hours since the first start gives 15.
		long deltaInMs = new Date().getTime() - firstLauncherStart.getTime();
		return Collections.singletonList((Object)TimeUnit.DAYS.convert(deltaInMs, TimeUnit.MILLISECONDS));
	}

}
