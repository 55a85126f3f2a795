/*
 * Repairs profiles whose private flag was never set: a null from getPrivate marks the state
 * invalid, and the fix stores false.
 */
package de.ixveza.eclipse.launcher.model.management.impl.validation.profiles;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.model.management.impl.AbstractModelValidator;

import java.text.MessageFormat;

public class PrivateProfilesModelValidator extends AbstractModelValidator<Profile> {

	public PrivateProfilesModelValidator(Launcher launcher) {
		super(launcher);
	}

	@Override
	protected String modelStateFixupMessage(Profile modelElement) {
		return MessageFormat.format("Reinitialized Profile {0} (id={1}) to private='false'.", modelElement.getDisplayname(),
				modelElement.getId());
	}

	@Override
	protected void performModelFixup(Profile modelElement) {
		modelElement.setPrivate(false);
	}

	@Override
	protected String invalidModelStateMessage(Profile modelElement) {
		return MessageFormat.format("Profile {0} (id={1}) not correctly initialized. Private flag was null.",
				modelElement.getDisplayname(), modelElement.getId());
	}

	@Override
	protected boolean isModelStateInvalid(Profile modelElement) {
		// getPrivate can return null, so this tests for an unset flag rather than for false; a
		// profile with either true or false passes.
		return modelElement.getPrivate() == null;
	}

}
