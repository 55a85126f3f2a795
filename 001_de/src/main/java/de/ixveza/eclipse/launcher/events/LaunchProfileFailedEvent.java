/*
 * Records why launching a profile failed: a profile id, a Reason constant and an operating system
 * string. The fields are exposed as bean properties, and externalEventData passes them to
 * HttpUtils as alternating names and values. The operating system is sent under the key "os", not
 * the property name.
 */
package de.ixveza.eclipse.launcher.events;

import de.ixveza.eclipse.launcher.utils.HttpUtils;

public class LaunchProfileFailedEvent extends LauncherEvent {

	private static final long serialVersionUID = 1L;
	
	private String profileId;
	private Reason reason;
	private String operatingSystem;
	
	/**
	 * HttpFormSerializer writes these constants with name() and reads them back with Enum.valueOf,
	 * so renaming a constant changes the form value.
	 */
	public enum Reason { EXECUTABLE_NOT_FOUND, INVALID_JAVA_INSTALLATION, EXCEPTION_ON_STARTUP, EXCEPTION_DURING_LAUNCH };

	LaunchProfileFailedEvent() {
	}

	public LaunchProfileFailedEvent(final String profileId, final Reason reason, final String operatingSystem) {
		this.profileId = profileId;
		setReason(reason);
		setOperatingSystem(operatingSystem);
	}

	@Override
	protected String externalEventData() {
		return HttpUtils.toFormUrlEncoded("profileId", profileId, "reason", reason, "os", operatingSystem);
	}

	public String getProfileId() {
		return profileId;
	}
	
	public void setProfileId(String profileId) {
		this.profileId = profileId;
	}
	
	public void setReason(final Reason reason) {
		this.reason = reason;
	}
	
	public Reason getReason() {
		return reason;
	}
	
	public void setOperatingSystem(final String operatingSystem) {
		this.operatingSystem = operatingSystem;
	}
	
	public String getOperatingSystem() {
		return operatingSystem;
	}
}
