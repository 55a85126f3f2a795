/*
 * Keeps a private profile and its public counterpart at the same online flag.
 * getPrivatePublicProfile pairs them with the private profile at index 0 and the public one at
 * index 1. The check compares the public profile's flag with the given profile's flag, and the fix
 * copies the public flag onto the private profile.
 */
package de.ixveza.eclipse.launcher.model.management.impl.validation.profiles;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.model.management.impl.AbstractModelValidator;

import java.text.MessageFormat;

public class ProfileOnlineStateValidator extends AbstractModelValidator<Profile> {

	public ProfileOnlineStateValidator(Launcher launcher) {
		super(launcher);
	}

	@Override
	protected String modelStateFixupMessage(Profile modelElement) {
		return MessageFormat.format("Assimilated online state for ({0}) profile {1} (id={2}).", modelElement.isPrivate() ? "private" : "public",
				modelElement.getDisplayname(), modelElement.getId());
	}

	@Override
	protected void performModelFixup(Profile modelElement) {
		Profile[] privatePublicProfile = getPrivatePublicProfile(modelElement);
		privatePublicProfile[0].setOnline(privatePublicProfile[1].isOnline());
	}

	@Override
	protected String invalidModelStateMessage(Profile modelElement) {
		Profile[] privatePublicProfile = getPrivatePublicProfile(modelElement);
		return MessageFormat.format("Profile {0} (id={1}) was marked as online={2} while it's private upstream was marked as {3}. Both should always have the same online state.",
				privatePublicProfile[1].getDisplayname(), privatePublicProfile[1].getId(), privatePublicProfile[1].isOnline(),
				privatePublicProfile[0].isOnline());
	}

	/**
	 * Invalid if a public profile is present and its online state differs from the given profile's online state.
	 */
	@Override
	protected boolean isModelStateInvalid(Profile modelElement) {
		// When there is no public profile there is nothing to compare, so the profile counts as
		// valid.
		Profile[] privatePublicProfile = getPrivatePublicProfile(modelElement);
		boolean publicPresent = privatePublicProfile[1] != null;
		if (publicPresent) {
			return privatePublicProfile[1].isOnline() != modelElement.isOnline();
		} else {
			return false;
		}
	}

	/**
	 * For a private profile the pair is the profile itself and its getPublicVersion; otherwise the
	 * pair is its getUpstream and the profile itself. For example, private P online=true whose
	 * public version Q is online=false gives [P, Q]. The flags differ, so the check fails and the
	 * fix sets P offline.
	 */
	private Profile[] getPrivatePublicProfile(Profile modelElement) {
		Profile privateProfile = null;
		Profile publicProfile = null;
		if (modelElement.isPrivate()) {
			privateProfile = modelElement;
			publicProfile = modelElement.getPublicVersion();
		} else {
			privateProfile = modelElement.getUpstream();
			publicProfile = modelElement;
		}
		return new Profile[] { privateProfile, publicProfile };
	}

}
