/*
 * Defines the info notification shown when the published-profile condition holds and this
 * notification's ID has not been shown yet. Its message names a profile and links to the update
 * support page.
 */
package de.ixveza.eclipse.launcher.notifications;

import de.ixveza.eclipse.launcher.notifications.conditions.basic.And;
import de.ixveza.eclipse.launcher.notifications.conditions.basic.Not;
import de.ixveza.eclipse.launcher.notifications.conditions.impl.NotificationShownCondition;
import de.ixveza.eclipse.launcher.notifications.conditions.impl.PublishedProfileCondition;

import java.util.ArrayList;
import java.util.List;

public class CanPublishChangesForTheFirstTimeNotification extends LauncherNotification {
	public static final String ID = "Notifications.canPublishChangesForTheFirstTime";
	
	/**
	 * Kept as a field so getMessageParameters reads the result of the same instance that is placed
	 * inside the And condition.
	 */
	private PublishedProfileCondition publishedProfileCondition;
	
	public CanPublishChangesForTheFirstTimeNotification() {
		super(ID, NotificationType.INFO, ID);
	}

	@Override
	protected void doInitialize() {
		publishedProfileCondition = new PublishedProfileCondition(getContext());
		getConditions().add(new And(
			publishedProfileCondition,
			new Not(new NotificationShownCondition(getContext(), ID))
		));
	}

	/**
	 * Parameters: display name of the first result element, then the support
	 * link. Needs a non-empty result from the condition.
	 */
	@Override
	public List<Object> getMessageParameters() {
		List<Object> parameters = new ArrayList<>();
		parameters.add(publishedProfileCondition.getResult().get(0).getDisplayname());
		parameters.add(getContext().getServer() + "/support#update");
		return parameters;
	}

}
