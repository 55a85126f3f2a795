/*
 * Defines the info notification offered when a profile update can be downloaded and this
 * notification's ID has not been shown yet. Its message greets the user, names a profile and
 * points to the update support page. The update condition is kept in a field so that
 * getMessageParameters can read the profiles that same condition instance reports.
 */
package de.ixveza.eclipse.launcher.notifications;

import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.notifications.conditions.basic.And;
import de.ixveza.eclipse.launcher.notifications.conditions.basic.ConditionWithResult;
import de.ixveza.eclipse.launcher.notifications.conditions.basic.Not;
import de.ixveza.eclipse.launcher.notifications.conditions.impl.NotificationShownCondition;
import de.ixveza.eclipse.launcher.notifications.conditions.impl.ProfileUpdateAvailableCondition;
import de.ixveza.eclipse.launcher.utils.Commons;

import java.util.ArrayList;
import java.util.List;

public class CanDownloadChangesForTheFirstTimeNotification extends LauncherNotification {
	public static final String ID = "Notifications.canDownloadUpdateForTheFirstTime";

	private ConditionWithResult<List<Profile>> profileUpdateAvailableCondition;

	public CanDownloadChangesForTheFirstTimeNotification() {
		super(ID, NotificationType.INFO, ID);
	}

	@Override
	protected void doInitialize() {
		profileUpdateAvailableCondition = new ProfileUpdateAvailableCondition(getContext());
		getConditions().add(new And(
			new Not(new NotificationShownCondition(getContext(), ID)),
			profileUpdateAvailableCondition
		));
	}

	@Override
	public List<Object> getMessageParameters() {
		List<Object> parameters = new ArrayList<>();
		String usernameOrEmail = getContext().getUsernameOrEmail();
		// Yields "Hey" alone when the username or email is empty, and "Hey <name>" otherwise.
		StringBuilder saluationBuilder = new StringBuilder("Hey");
		if (!Commons.isEmpty(usernameOrEmail)) {
			saluationBuilder.append(" ");
			saluationBuilder.append(usernameOrEmail);
		}
		parameters.add(saluationBuilder.toString());
		// Uses the first profile in the condition's result; an empty result list makes get(0)
		// throw IndexOutOfBoundsException.
		parameters.add(profileUpdateAvailableCondition.getResult().get(0).getDisplayname());
		parameters.add(getContext().getServer() + "/support#update");
		return parameters;
	}

}
