/*
 * Checks that a private, owned and installed profile that is not deleted records which version is
 * installed, and on a gap fills that version in through installed(UpdateSource.ONLINE). The fix
 * writes only when the installed version is still null, an online version exists and
 * isUpdateAvailable is false; otherwise it leaves the profile unchanged. The fixup message
 * branches on isUpdatable to say whether the fix is skipped.
 */
package de.ixveza.eclipse.launcher.model.management.impl.validation.profiles;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.model.management.impl.AbstractModelValidator;

import java.io.IOException;
import java.text.MessageFormat;

/**
 * Make sure that an installed private profile also has "installedVersion" set. If not, and no update is available, the online version is
 * recorded as installed.
 *
 */
public class ProfileInstalledVersionInfoValidator extends AbstractModelValidator<Profile> {

	public ProfileInstalledVersionInfoValidator(Launcher launcher) {
		super(launcher);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String modelStateFixupMessage(Profile profile) {
		if (profile.isUpdatable()) {
			return MessageFormat.format("Skipping automatic fixup for installed version info of profile {0} - there are incoming changes",
					profile.getId());
		} else {
			return MessageFormat.format("Setting installed version info of profile {0} to current version {1} and remembering setup {2} as currently installed setup",
					profile.getId(), profile.getVersion(), profile.getSetupFile());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void performModelFixup(Profile profile) throws IOException {
		Integer onlineVersion = profile.getVersion();
		Integer currentInstalledVersion = profile.getInstalledVersion();
		// For example, with installed version null, online version 7 and no update available,
		// installed(ONLINE) is called. With online version null, or with an update available,
		// nothing changes.
		if(currentInstalledVersion == null && onlineVersion != null && !profile.isUpdateAvailable()) {
			profile.installed(Profile.UpdateSource.ONLINE);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String invalidModelStateMessage(Profile profile) {
		return MessageFormat.format("Profile {0} is missing version information for the currently installed version.", profile.getId());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean isModelStateInvalid(Profile profile) {
		// Deleted, public, unowned or not-installed profiles are never reported.
		if (!profile.isDeleted()) {
			if (profile.isPrivate()) { // Make sure that profile is owned and
											// installed
				if (profile.isOwned() && profile.isInstalled()) {
					return profile.getInstalledVersion() == null;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

}
