/*
 * Records the id of the profile a desktop shortcut was made for, with the LOCAL participant set as
 * default scope; profileId stays null until setProfileId is called.
 */
package de.ixveza.eclipse.launcher.events;

import java.util.Set;

public class DesktopShortcutCreatedEvent extends LauncherEvent {

	private static final long serialVersionUID = 1L;

	private String profileId;

	@Override
	public Set<LauncherEvent.Participant> getDefaultScope() {
		return LOCAL;
	}

	public void setProfileId(final String profileId) {
		this.profileId = profileId;
	}

	public String getProfileId() {
		return this.profileId;
	}

}
