package de.ixveza.eclipse.launcher.notifications.conditions.impl;

import de.ixveza.eclipse.launcher.model.NotificationContext;
import de.ixveza.eclipse.launcher.notifications.conditions.AbstractCondition;

/**
 * Condition that is true if the launcher uploaded profiles to the server a certain number of times.
 * 
 *
 */
public abstract class ProfileUploadCountCondition extends AbstractCondition {

	/**
	 * Threshold fixed at construction and compared with the recorded upload count.
	 */
	private int profileUploadCount;

	/**
	 * Condition that is true if upload count is greater than {@link #getProfileUploadCount()}
	 * 
	 *
	 */
	public static class Greater extends ProfileUploadCountCondition {

		public Greater(NotificationContext context, int numberOfProfileUploads) {
			super(context, numberOfProfileUploads);
		}

		@Override
		public boolean evaluate() {
			// Strict: Greater(context, 1) is false at one upload and true from two on.
			return getLauncherUsageData().getProfileUploadCount() > getProfileUploadCount();
		}
	}

	/**
	 * Condition that is true if upload count is less than {@link #getProfileUploadCount()}
	 * 
	 *
	 */
	public static class Less extends ProfileUploadCountCondition {

		public Less(NotificationContext context, int numberOfProfileUploads) {
			super(context, numberOfProfileUploads);
		}

		@Override
		public boolean evaluate() {
			// Strict: Less(context, 1) is true only with zero uploads.
			return getLauncherUsageData().getProfileUploadCount() < getProfileUploadCount();
		}
	}

	/**
	 * Condition that is true if upload count is equal to {@link #getProfileUploadCount()}
	 * 
	 *
	 */
	public static class Equal extends ProfileUploadCountCondition {

		public Equal(NotificationContext context, int numberOfProfileUploads) {
			super(context, numberOfProfileUploads);
		}

		@Override
		public boolean evaluate() {
			// Exact match: Equal(context, 1) stops being true after a second upload.
			return getLauncherUsageData().getProfileUploadCount() == getProfileUploadCount();
		}
	}

	/**
	 * Private, so only the nested Greater, Less and Equal can extend this class.
	 */
	private ProfileUploadCountCondition(NotificationContext context, int numberOfProfileUploads) {
		super(context);
		profileUploadCount = numberOfProfileUploads;
	}

	protected int getProfileUploadCount() {
		return profileUploadCount;
	}
}
