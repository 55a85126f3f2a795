package de.ixveza.eclipse.launcher.events;

/**
 * A profile exited.
 * The restart flag indicates whether it would make sense to restart the
 * profile.
 *
 */
public class ProfileExitedEvent extends LauncherEvent {
	private static final long serialVersionUID = 1L;

	private String profileId;
	private boolean restart;

	/**
	 * Leaves profileId null and restart false.
	 */
	ProfileExitedEvent() {}

	/**
	 * Default value for restart flag is {@code false}.
	 */
	public ProfileExitedEvent(String profileId) {
		this(profileId, false);
	}

	public ProfileExitedEvent(String profileId, boolean restart) {
		this.profileId = profileId;
		this.restart = restart;
	}

	public String getProfileId() {
		return profileId;
	}

	void setProfileId(String profileId) {
		this.profileId = profileId;
	}

	public boolean isRestart() {
		return restart;
	}

	/**
	 * Unlike setProfileId, this setter is public, so any listener may change the restart flag.
	 */
	public void setRestart(boolean restart) {
		this.restart = restart;
	}

}
