/*
 * Detaches a profile that should no longer appear in any tab but is still linked to one or more
 * tabs. The check uses shouldBeContainedInTab and the profile's tab list, and the fix unlinks the
 * profile from each of its tabs.
 */
package de.ixveza.eclipse.launcher.model.management.impl.validation.profiles;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.model.ProfilesTab;
import de.ixveza.eclipse.launcher.model.management.impl.AbstractModelValidator;

import java.text.MessageFormat;

public class ProfileNotShownNoTabValidator extends AbstractModelValidator<Profile> {

	public ProfileNotShownNoTabValidator(Launcher launcher) {
		super(launcher);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String modelStateFixupMessage(Profile modelElement) {
		return MessageFormat.format("Profile {0} (id={1}) was removed from all tabs it was contained in.",
				modelElement.getDisplayname(), modelElement.getId());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void performModelFixup(Profile modelElement) {
		// Both sides of the link are removed, the tab's entry for the profile and the profile's
		// entry for the tab, so neither still points at the other.
		for (ProfilesTab profilesTab : modelElement.getTabs()) {
			profilesTab.removeProfile(modelElement);
			modelElement.removeTab(profilesTab);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String invalidModelStateMessage(Profile modelElement) {
		return MessageFormat.format("Profile {0} (id={1}) is not shown anymore but still contained in {2} tabs.", modelElement.getDisplayname(),
				modelElement.getId(), modelElement.getTabs().size());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean isModelStateInvalid(Profile profile) {
		return !profile.shouldBeContainedInTab() && !profile.getTabs().isEmpty();
	}

}
