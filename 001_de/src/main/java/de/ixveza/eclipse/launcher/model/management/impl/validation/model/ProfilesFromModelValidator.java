/*
 * Validates every profile that can be reached from a Model. It first merges the model's own
 * profile list with the profiles held in its tabs, without duplicates, and then passes each
 * profile to the modification manager's validateModelElement. A failure on one profile is logged
 * at SEVERE and the loop moves on, so one bad profile does not stop the rest.
 */
package de.ixveza.eclipse.launcher.model.management.impl.validation.model;

import de.ixveza.eclipse.launcher.model.Model;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.model.ProfilesTab;
import de.ixveza.eclipse.launcher.model.management.ModelModificationManager;
import de.ixveza.eclipse.launcher.model.management.ModelValidator;
import de.ixveza.eclipse.launcher.utils.LogManager;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * Validates each profile of the model, including profiles only contained in tabs, via the {@link ModelModificationManager}.
 */
public class ProfilesFromModelValidator implements ModelValidator<Model> {

	private ModelModificationManager modelModificationManager;

	public ProfilesFromModelValidator(ModelModificationManager modelModificationManager) {
		this.modelModificationManager = modelModificationManager;
	}

	@Override
	public void validate(Model modelElement) {
		// The model's list is copied into a new ArrayList, so adding tab-only profiles below
		// leaves the model's own list unchanged.
		List<Profile> profiles = new ArrayList<>(modelElement.getProfiles());
		for (ProfilesTab profilesTab : modelElement.getTabs()) {
			for (Profile profile : profilesTab.getProfiles()) {
				// contains uses equals, so a profile found in the model and in a tab, or in two
				// tabs, is validated once.
				if (!profiles.contains(profile)) {
					profiles.add(profile);
				}
			}
		}
		for (Profile profile : profiles) {
			try {
				modelModificationManager.validateModelElement(profile);
			} catch (Exception ex) {
				LogManager.get().log(Level.SEVERE, "Failed to validate profile {0} ({1})",
						profile == null ? null : profile.getDisplayname(), profile == null ? null : profile.getId(), ex);
			}
		}
	}
}
