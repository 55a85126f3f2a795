package de.ixveza.eclipse.launcher.events;

import de.ixveza.eclipse.launcher.model.LocalEclipseInstallation;
import de.ixveza.eclipse.launcher.model.Profile;

import java.util.Set;

/**
 * An event which indicates that the id of a profile was changed.
 * This may happen for instance when a new profile is created and set to an existing eclipse installation,
 * then the eclipse installation gets the id of this new profile and the old profile gets a new id.
 * The default scope of a {@link ProfileIdEvent} is {@link LauncherEvent#ECLIPSE}.
 *
 */
public class ProfileIdEvent extends LauncherEvent {
	private static final long serialVersionUID = 1L;

	private String oldProfileId;
	private String newProfileId;
	private String eclipsePath;
	private String workspacePath;

	ProfileIdEvent() {}

    /**
     * profile must be non-null. All values are read once here, so later changes to the profile are
     * not reflected.
     */
    public ProfileIdEvent(String oldProfileId, Profile profile) {
	    this.oldProfileId = oldProfileId;
	    this.newProfileId = profile.getId();
	    LocalEclipseInstallation localEclipseInstallation = profile.getLocalEclipseInstallation();
		// A profile without a local installation gives a null eclipsePath rather than throwing.
		this.eclipsePath = localEclipseInstallation == null ? null : localEclipseInstallation.getLocation();
		this.workspacePath = profile.getWorkspaceLocation();
    }

	@Override
	public Set<Participant> getDefaultScope() {
	    return ECLIPSE;
	}

	public String getOldProfileId() {
		return oldProfileId;
	}

	public void setOldProfileId(String oldProfileId) {
		this.oldProfileId = oldProfileId;
	}

	public String getNewProfileId() {
		return newProfileId;
	}

	public void setNewProfileId(String newProfileId) {
		this.newProfileId = newProfileId;
	}

	public String getEclipsePath() {
		return eclipsePath;
	}

	public void setEclipsePath(String eclipsePath) {
		this.eclipsePath = eclipsePath;
	}

	public String getWorkspacePath() {
		return workspacePath;
	}

	public void setWorkspacePath(String workspacePath) {
		this.workspacePath = workspacePath;
	}
}
