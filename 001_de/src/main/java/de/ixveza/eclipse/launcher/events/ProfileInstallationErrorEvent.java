/*
 * Narrows the error event to profile installation failures by prefixing the error type with a
 * fixed label.
 */
package de.ixveza.eclipse.launcher.events;

import de.ixveza.eclipse.launcher.model.Profile;

import java.io.Serializable;

/**
 * Event for an error during the profile installation.
 *
 */
public class ProfileInstallationErrorEvent extends LauncherErrorEvent implements Serializable {

	private static final long serialVersionUID = 1L;

	ProfileInstallationErrorEvent() {}

	public ProfileInstallationErrorEvent(Throwable ex, Profile profile, String type) {
		super(ex);
		// Replaces the type that super(ex) set, e.g. an IOException with type "download" yields
		// "ProfileInstallationError - IOException - download".
		this.setType("ProfileInstallationError - " + ex.getClass().getSimpleName() + " - " + type);
		this.setIdString(getIdStringFrom(profile));
	}

	public ProfileInstallationErrorEvent(String stacktrace, String type) {
		super(stacktrace);
		// Unlike the Throwable constructor, this one sets no id string, so it stays null.
		this.setType("ProfileInstallationError - " + type.toString());
	}

}
