package de.ixveza.eclipse.launcher.model.management.impl.validation.profiles;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.model.management.impl.AbstractModelValidator;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;

public class ProfileDownstreamValidator extends AbstractModelValidator<Profile> {

	public ProfileDownstreamValidator(Launcher launcher) {
		super(launcher);
	}

	@Override
	protected String modelStateFixupMessage(Profile modelElement) {
		return "No automatic fix available yet.";
	}

	@Override
	protected void performModelFixup(Profile modelElement) {
	}

	@Override
	protected String invalidModelStateMessage(Profile modelElement) {
		return MessageFormat.format("Profile {0} (id={1}) is private but has two downstream Profiles. Should only be one.",
				modelElement.getDisplayname(), modelElement.getId());
	}

	/**
	 * An invalid model state exists if a private profile has more than one downstream profile that is initialized and not deleted.
	 * Deleted or uninitialized downstream profiles are removed from the downstream list.
	 */
	@Override
	protected boolean isModelStateInvalid(Profile modelElement) {
		if (modelElement.isPrivate()) {
			List<Profile> downstreamProfiles = modelElement.getDownstreamProfiles();
			Iterator<Profile> i = downstreamProfiles.iterator();
			while (i.hasNext()) {
				Profile p = i.next();
				if (p.isDeleted() || !p.isInitialized()) {
					i.remove();
				}
			}
			// One remaining downstream profile, or none, is valid. Two or more are reported.
			if (downstreamProfiles.size() > 1) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

}
