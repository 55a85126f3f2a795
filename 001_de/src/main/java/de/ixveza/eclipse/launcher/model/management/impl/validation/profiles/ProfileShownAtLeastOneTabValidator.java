/*
 * Puts a profile that should be shown but sits in no tab into a static tab: the PACKAGES tab when
 * the profile has the category "package", otherwise the MY_PROFILES tab.
 */
package de.ixveza.eclipse.launcher.model.management.impl.validation.profiles;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.model.ProfilesTab;
import de.ixveza.eclipse.launcher.model.management.impl.AbstractModelValidator;

import java.text.MessageFormat;

public class ProfileShownAtLeastOneTabValidator extends AbstractModelValidator<Profile> {

	public ProfileShownAtLeastOneTabValidator(Launcher launcher) {
		super(launcher);
	}

	@Override
	protected String modelStateFixupMessage(Profile modelElement) {
		// This reads the first tab, so the profile must be in at least one tab when this is
		// called.
		return MessageFormat.format("Profile {0} (id={1}) was added to the tab {2}.", modelElement.getDisplayname(),
				modelElement.getId(), modelElement.getTabs().get(0).getName());
	}

	@Override
	protected void performModelFixup(Profile profile) {
		if (profile.hasCategory("package")) {
			launcher.getModel().getTabById(ProfilesTab.StaticTabs.PACKAGES.getId()).addProfile(profile);
		} else {
			launcher.getModel().getTabById(ProfilesTab.StaticTabs.MY_PROFILES.getId()).addProfile(profile);
		}
	}

	@Override
	protected String invalidModelStateMessage(Profile modelElement) {
		return MessageFormat.format("Profile {0} (id={1}) should be shown but has no tabs it is contained in.",
				modelElement.getDisplayname(), modelElement.getId());
	}

	@Override
	protected boolean isModelStateInvalid(Profile profile) {
		// Both conditions must hold, so a profile that should be shown and already has any tab
		// passes.
		return profile.shouldBeContainedInTab() && profile.getTabs().isEmpty();
	}

}
