/*
 * Collects each non-package profile in the model that has an update available, is installed and is
 * not deleted. The condition is true when at least one such profile exists. Matches are stored in
 * a field that getResult exposes, so the result always reflects the latest evaluate call.
 */
package de.ixveza.eclipse.launcher.notifications.conditions.impl;

import de.ixveza.eclipse.launcher.model.Model;
import de.ixveza.eclipse.launcher.model.NotificationContext;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.notifications.conditions.AbstractCondition;
import de.ixveza.eclipse.launcher.notifications.conditions.basic.ConditionWithResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Condition that is true if any installed profile has updates available.
 * 
 *
 */
public class ProfileUpdateAvailableCondition extends AbstractCondition implements ConditionWithResult<List<Profile>> {

	private List<Profile> resultProfiles;

	public ProfileUpdateAvailableCondition(NotificationContext context) {
		super(context);
	}

	@Override
	public boolean evaluate() {
		// The field is cleared on each run so profiles from an earlier evaluation are not reported
		// again.
		resultProfiles = null;

		Model model = getContext().getModel();
		for (Profile profile : model.getProfiles()) {
			if (profile.hasCategory("package")) {
				// exclude "package" profiles
				continue;
			}
			if (profile.isUpdateAvailable() && profile.isInstalled() && !profile.isDeleted()) {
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
		// This never returns null: before evaluate has run, or after a run with no match, it gives
		// an empty list.
		return resultProfiles == null ? Collections.<Profile> emptyList() : resultProfiles;
	}
}
