/*
 * Reports whether any non-package profile in the context's model is installed, returning as soon
 * as it finds one. An empty profile list, or one that holds only package profiles, yields false.
 */
package de.ixveza.eclipse.launcher.notifications.conditions.impl;

import de.ixveza.eclipse.launcher.model.Model;
import de.ixveza.eclipse.launcher.model.NotificationContext;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.notifications.conditions.AbstractCondition;

/**
 * Condition that is true if at least one profile is installed.
 * 
 *
 */
public class ProfileInstalledCondition extends AbstractCondition {

	public ProfileInstalledCondition(NotificationContext context) {
		super(context);
	}

	@Override
	public boolean evaluate() {
		Model model = getContext().getModel();
		for (Profile profile : model.getProfiles()) {
			// Package profiles never count, even when they are installed.
			if (profile.hasCategory("package")) {
				// exclude "package" profiles
				continue;
			}
			if (profile.isInstalled()) {
				return true;
			}
		}

		return false;
	}
}
