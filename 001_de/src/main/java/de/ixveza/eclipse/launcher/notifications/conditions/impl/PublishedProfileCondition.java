/*
 * Gathers the non-package profiles that report themselves publishable, and is true when there is
 * at least one. The list is rebuilt from scratch on every evaluate call and kept for getResult.
 */
package de.ixveza.eclipse.launcher.notifications.conditions.impl;

import de.ixveza.eclipse.launcher.model.NotificationContext;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.notifications.conditions.AbstractCondition;
import de.ixveza.eclipse.launcher.notifications.conditions.basic.ConditionWithResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the condition that at least one profile is publishable.
 * 
 *
 */
public class PublishedProfileCondition extends AbstractCondition implements ConditionWithResult<List<Profile>> {

	private List<Profile> resultProfiles;

	public PublishedProfileCondition(NotificationContext context) {
		super(context);
	}

	@Override
	public boolean evaluate() {
		resultProfiles = null;
		for (Profile profile : getContext().getModel().getProfiles()) {
			if (profile.hasCategory("package")) {
				// exclude "package" profiles
				continue;
			}
			if (profile.isPublishable()) {
				if (resultProfiles == null) {
					resultProfiles = new ArrayList<Profile>();
				}
				resultProfiles.add(profile);
			}
		}
		return resultProfiles != null;
	}

	@Override
	public List<Profile> getResult() {
		// This returns null, not an empty list, when the last evaluation found no match or
		// evaluate has not run yet. Callers must check the boolean result first.
		return resultProfiles;
	}
}
