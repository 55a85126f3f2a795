/*
 * Defines an info notification that names an online profile with at most one installation, shared
 * at least three days ago. An inner condition scans the model's profiles and stores the matches.
 * doInitialize joins that condition with checks that this notification has never fired and that
 * NotificationShownWithinSession is false. getMessageParameters reads the stored matches, so it
 * relies on the inner condition having last evaluated true.
 */
package de.ixveza.eclipse.launcher.notifications;

import de.ixveza.eclipse.launcher.model.NotificationContext;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.notifications.conditions.AbstractCondition;
import de.ixveza.eclipse.launcher.notifications.conditions.basic.And;
import de.ixveza.eclipse.launcher.notifications.conditions.basic.ConditionWithResult;
import de.ixveza.eclipse.launcher.notifications.conditions.basic.Not;
import de.ixveza.eclipse.launcher.notifications.conditions.impl.NotificationShownCondition;
import de.ixveza.eclipse.launcher.notifications.conditions.impl.NotificationShownWithinSession;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * This notification informs the user that there are profiles on the server that were installed only once.
 * 
 *
 */
public class UploadedProfileWithOnlyOneInstallationNotification extends LauncherNotification {
	public static final String ID = "Notifications.uploadedProfileProfileHasOneInstallation";

	private class UploadedProfileWithOneInstallationCondition extends AbstractCondition implements ConditionWithResult<List<Profile>> {
		private List<Profile> resultProfiles;

		public UploadedProfileWithOneInstallationCondition(NotificationContext context) {
			super(context);
		}

		@Override
		public boolean evaluate() {
			// This is reset on every run so matches from an earlier evaluation are not kept. The
			// list stays null until a profile qualifies, and that null check becomes the return
			// value.
			resultProfiles = null;
			List<Profile> profiles = getContext().getModel().getProfiles();

			// Package profiles, offline profiles and profiles with more than one installation are
			// skipped, so zero or one installation passes.
			for (Profile profile : profiles) {
				// exclude "package" & invalid profiles
				if (profile.hasCategory("package") || !profile.isOnline() || profile.getInstallationCount() > 1) {
					continue;
				}
				// Check there is a corresponding entry that the profile is really uploaded
				if (profile.getSharedTime() <= 0) {
					continue;
				}
				// only notify after a certain time
				long timeDelta = new Date().getTime() - profile.getSharedTime();
				// the profile wasn't shared for at least 3 days
				if (TimeUnit.DAYS.convert(timeDelta, TimeUnit.MILLISECONDS) < 3) {
					continue;
				}
				if (resultProfiles == null) {
					resultProfiles = new ArrayList<Profile>();
				}
				resultProfiles.add(profile);
			}

			return resultProfiles != null;
		}

		@Override
		public List<Profile> getResult() {
			return resultProfiles;
		}
	}

	private ConditionWithResult<List<Profile>> profilesWithOneInstallationCondition;

	/**
	 * Default constructor
	 */
	public UploadedProfileWithOnlyOneInstallationNotification() {
		super(ID, NotificationType.INFO, ID);

	}

	@Override
	protected void doInitialize() {
		// The condition is also kept in a field so that getMessageParameters can read its result
		// after the And has evaluated it.
		profilesWithOneInstallationCondition = new UploadedProfileWithOneInstallationCondition(getContext());

		getConditions().add(new And(
				new Not(new NotificationShownCondition(getContext(), ID)),
				new Not(new NotificationShownWithinSession(getContext())),
				profilesWithOneInstallationCondition));
	}

	@Override
	public List<Object> getMessageParameters() {
		List<Object> parameters = new ArrayList<Object>();
		// Only the first match in model order is named. This needs a prior true evaluation,
		// because otherwise getResult returns null.
		Profile firstProfileWithOneInstallation = profilesWithOneInstallationCondition.getResult().get(0);
		parameters.add(firstProfileWithOneInstallation.getDisplayname());
		// The second parameter is the server value with /support#share appended to it.
		parameters.add(getContext().getServer() + "/support#share");
		return parameters;
	}
}
