package de.ixveza.eclipse.launcher.events;

/**
 * A profile setup was exported from the ConfigExporterDialog.
 *
 */
public class ProfileSetupExportedEvent extends LauncherEvent {
	private static final long serialVersionUID = 1L;

	private String profileId;

	/**
	 * Leaves profileId null; the setter is package-private.
	 */
	ProfileSetupExportedEvent() {}

	public ProfileSetupExportedEvent(String profileId) {
	    this.profileId = profileId;
	}

	public String getProfileId() {
		return profileId;
	}

	void setProfileId(String profileId) {
		this.profileId = profileId;
    }
}
