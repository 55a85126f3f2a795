/*
 * Flags a profile that is missing from the model's profile list but still linked to at least one
 * tab, and fixes it by calling delete on the profile. The two message methods supply the text for
 * the finding and for the fix.
 */
package de.ixveza.eclipse.launcher.model.management.impl.validation.profiles;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.model.management.impl.AbstractModelValidator;

import java.text.MessageFormat;

/**
 * Deletes profiles that are no longer contained in the model but still contained in tabs.
 */
public class CleanInvalidReaddedTempProfileValidator extends AbstractModelValidator<Profile> {

	public CleanInvalidReaddedTempProfileValidator(Launcher launcher) {
		super(launcher);
	}

	@Override
	protected String modelStateFixupMessage(Profile modelElement) {
		return MessageFormat.format("Removed profile {0} (id={1}) from all tabs because it was not contained in the model.",
				modelElement.getDisplayname(), modelElement.getId());
	}

	@Override
	protected void performModelFixup(Profile modelElement) {
		modelElement.delete();
	}

	@Override
	protected String invalidModelStateMessage(Profile modelElement) {
		return MessageFormat.format("Found profile {0} (id={1}) that is not contained in the model anymore, but still contained in tabs.",
				modelElement.getDisplayname(), modelElement.getId());
	}

	@Override
	protected boolean isModelStateInvalid(Profile modelElement) {
		// Membership goes through the list's contains, so equals decides whether the profile
		// counts as present.
		boolean modelContainsProfile = launcher.getModel().getProfiles().contains(modelElement);
		boolean profileIsContainedInTab = !modelElement.getTabs().isEmpty();
		// For example, a profile absent from the model but in one tab gives true. A profile absent
		// with no tabs, or present in the model, gives false.
		return !modelContainsProfile && profileIsContainedInTab;
	}

}
