/*
 * Holds the id of an imported profile; with the no-argument constructor the id stays null until
 * the package-private setter fills it in.
 */
package de.ixveza.eclipse.launcher.events;

/**
 * A profile was imported.
 *
 */
public class ProfileImportedEvent extends LauncherEvent {
	private static final long serialVersionUID = 1L;

	private String profileId;

	ProfileImportedEvent() {}

	public ProfileImportedEvent(String profileId) {
	    this.profileId = profileId;
	}

	public String getProfileId() {
		return profileId;
	}

	void setProfileId(String profileId) {
		this.profileId = profileId;
    }

}
