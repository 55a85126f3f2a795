/*
 * Reports whether updating a given profile succeeded, defaults to local scope, and sends the id
 * plus any known outcome as form data.
 */
package de.ixveza.eclipse.launcher.events;

import de.ixveza.eclipse.launcher.utils.HttpUtils;

import java.util.Set;

/**
 * A profile was updated.
 * The default scope of a {@link ProfileUpdatedEvent} is {@link LauncherEvent#LOCAL}.
 *
 */
public class ProfileUpdatedEvent extends LauncherEvent {
	private static final long serialVersionUID = 1L;

	private String profileId;
	/**
	 * Boxed so that null can mean the outcome is unknown, which leaves the success pair out of the
	 * form data.
	 */
	private Boolean updateSuccess;

	ProfileUpdatedEvent() {}

	public ProfileUpdatedEvent(String profileId, Boolean updateSuccess) {
		this.profileId = profileId;
		this.updateSuccess = updateSuccess;
	}

	@Override
	public Set<Participant> getDefaultScope() {
		return LOCAL;
	}

	@Override
	protected String externalEventData() {
		// Holds alternating keys and values: two slots for profileId alone, four once success is
		// known.
		Object[] formData = new Object[this.updateSuccess == null ? 2 : 4];
		int i = 0;
		formData[i++] = "profileId";
		formData[i++] = this.profileId;

		if (this.updateSuccess != null) {
			formData[i++] = "success";
			// No increment is needed in this last slot; e.g. true yields profileId, the id,
			// success, true.
			formData[i] = this.updateSuccess;
		}
		return HttpUtils.toFormUrlEncoded(formData);
	}

	public String getProfileId() {
		return profileId;
	}

	void setProfileId(String profileId) {
		this.profileId = profileId;
	}

	public Boolean getUpdateSuccess() {
		return updateSuccess;
	}

	void setUpdateSuccess(Boolean updateSuccess) {
		this.updateSuccess = updateSuccess;
	}


}
