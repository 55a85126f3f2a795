package de.ixveza.eclipse.launcher.events;

import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.utils.HttpUtils;

import java.util.Set;

/**
 * An instance of this event gets fired by {@link de.ixveza.eclipse.launcher.model.IxvezaSetup} when a profile is removed.
 * Note that a {@link ProfileIdEvent} is fired if a profile is removed and the associated local eclipse install is moved to another profile.
 *
 */
public class ProfileDeletedEvent extends LauncherEvent {
	private static final long serialVersionUID = 1L;

	/**
	 * The id of the profile that was removed
	 */
	private String profileId;
	/**
	 * If a profile is removed but the eclipse install is moved to another profile, this boolean is true.
	 * If the eclipse install is lost for any profile, this boolean is false
	 */
	private boolean wasInstalled;
	/**
	 * This boolean is only true if the profile was really deleted (e.g. not by undo).
	 * This boolean may not be correct!
	 */
	private boolean deleted;

	/**
	 * Leaves profileId null and both flags false.
	 */
	ProfileDeletedEvent() {
	}

	/**
	 * wasInstalled stays false with this constructor.
	 */
	public ProfileDeletedEvent(String profileId, boolean deleted) {
		this.profileId = profileId;
		this.deleted = deleted;
	}

	public ProfileDeletedEvent(String profileId, boolean deleted, boolean wasInstalled) {
		this.profileId = profileId;
		this.deleted = deleted;
		this.wasInstalled = wasInstalled;
	}

	/**
	 * profile must be non-null. isInstalled() is read once here, so later changes to the profile
	 * are not reflected.
	 */
	public ProfileDeletedEvent(Profile profile) {
		this(profile, profile.isInstalled());
	}

	public ProfileDeletedEvent(Profile profile, boolean wasInstalled) {
		// deleted comes from profile.isDeleted() at the time of construction.
		this(profile.getId(), profile.isDeleted(), wasInstalled);
	}

	@Override
	protected String externalEventData() {
		// Only the id is sent externally; the deleted and wasInstalled flags stay local.
		return HttpUtils.toFormUrlEncoded("profileId", this.profileId);
	}

	@Override
	public Set<Participant> getDefaultScope() {
		return LOCAL;
	}

	void setProfileId(String profileId) {
		this.profileId = profileId;
	}

	public String getProfileId() {
		return profileId;
	}

	public boolean isWasInstalled() {
		return wasInstalled;
	}

	void setWasInstalled(boolean wasInstalled) {
		this.wasInstalled = wasInstalled;
	}

	void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public boolean isDeleted() {
		return deleted;
	}


}
