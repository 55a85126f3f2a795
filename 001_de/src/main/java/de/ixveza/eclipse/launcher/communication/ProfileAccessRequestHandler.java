package de.ixveza.eclipse.launcher.communication;

import de.ixveza.eclipse.launcher.model.Profile;

import fi.iki.elonen.NanoHTTPD;

import java.util.NoSuchElementException;

/**
 * Base of the handlers that act on the profile named by the parameter <code>profile</code>. The
 * subclasses answer 400 for a missing and 404 for an unknown profile.
 */
public abstract class ProfileAccessRequestHandler extends ShowLauncherRequestHandler {

	ProfileAccessRequestHandler(HTTPListener httpListener) {
		super(httpListener);
	}

	/**
	 * Gets the profile by its id or HTML id from the parameter <code>profile</code>.
	 *
	 * @return The Profile object
	 * @throws NoSuchElementException   if no profile has been found with the id
	 * @throws IllegalArgumentException if there is no profile id in the session
	 */
	protected Profile getProfile(NanoHTTPD.IHTTPSession session) {
		String profileId = session.getParms().get("profile");

		if (profileId == null) {
			throw new IllegalArgumentException("Missing required parameter profile");
		}

		Profile profile = getLauncher().profileFromHtmlId(profileId);

		if (profile == null) {
			throw new NoSuchElementException("Profile " + profileId + " not found");
		}

		return profile;
	}
}
