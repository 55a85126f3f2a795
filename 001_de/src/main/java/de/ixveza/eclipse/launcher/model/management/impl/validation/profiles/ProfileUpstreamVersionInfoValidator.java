/*
 * Detects installed, private, owned, online profiles that have an upstream profile but no recorded
 * upstream version, and repairs them by marking the upstream source as installed. The check, the
 * problem message, the fixup message and the fixup each read the profile on their own and share no
 * state. The fixup message tests the same skip conditions as performModelFixup, so the message it
 * reports matches what the fixup then does or skips.
 */
package de.ixveza.eclipse.launcher.model.management.impl.validation.profiles;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.model.management.impl.AbstractModelValidator;

import java.io.IOException;
import java.text.MessageFormat;

/**
 * Validator implementation to ensure that profiles with upstream information
 * also have the upstream version information set.
 */
public class ProfileUpstreamVersionInfoValidator extends AbstractModelValidator<Profile> {

	public ProfileUpstreamVersionInfoValidator(Launcher launcher) {
		super(launcher);
	}

	@Override
	protected String modelStateFixupMessage(Profile profile) {
		// This test comes first, so a profile with a pending upstream update is reported as
		// skipped even when its upstream or upstream version is also missing.
		if (profile.isUpstreamUpdateAvailable()) {
			return MessageFormat.format("Skipping automatic fixup for upstream version info of profile {0} - there are incoming changes",
					profile.getId());
		}
		Profile upstream = profile.getUpstream();
		if (upstream == null) {
			return MessageFormat.format("Skipping automatic fixup for upstream version info of profile {0} - upstream has vanished",
					profile.getId());
		}
		Integer upstreamVersion = upstream.getVersion();
		if (upstreamVersion == null) {
			return MessageFormat.format("Skipping automatic fixup for upstream version info of profile {0} - upstream {1} is missing version info",
					profile.getId(), profile.getUpstream());
		}
		return MessageFormat.format("Setting upstream version info of profile {0} to {1}", profile.getId(),
				upstreamVersion);
	}

	@Override
	protected void performModelFixup(Profile profile) throws IOException {
		Profile upstream = profile.getUpstream();
		// A vanished upstream yields null here, which the check below treats like a missing
		// upstream version, so the method then does nothing.
		Integer versionInUpstream = upstream == null ? null : upstream.getVersion();
		Integer currentUpstreamVersion = profile.getUpstreamVersion();

		if (currentUpstreamVersion == null && versionInUpstream != null) {
			if (!profile.isUpstreamUpdateAvailable()) {
				// no pending upstream update, so the current upstream version can be
				// recorded as installed
				profile.installed(Profile.UpdateSource.UPSTREAM);

			}
		}
	}

	@Override
	protected String invalidModelStateMessage(Profile profile) {
		return MessageFormat.format("Profile {0} is missing version information for the upstream it is based on.", profile.getId());
	}

	@Override
	protected boolean isModelStateInvalid(Profile profile) {
		// All four flags must hold; any other profile is never reported, whatever its upstream
		// data looks like.
		if (profile.isPrivate() && profile.isOwned() && profile.isOnline() && profile.isInstalled()) {
			if (profile.getUpstream() != null) {
				return profile.getUpstreamVersion() == null;
			}
		}

		return false;
	}

}
