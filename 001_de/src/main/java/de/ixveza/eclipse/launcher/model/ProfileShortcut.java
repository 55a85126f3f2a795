package de.ixveza.eclipse.launcher.model;

/**
 * A desktop shortcut that launches one profile.
 */
public class ProfileShortcut extends Shortcut {

	private static final long serialVersionUID = 1L;

	private String profileId;

	public String getProfileId() {
		return profileId;
	}

	public void setProfileId(String profileId) {
		this.profileId = profileId;
	}
}
