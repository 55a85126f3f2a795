/*
 * Handles launch requests by resolving a profile from the request with the inherited getProfile
 * and launching it. Every path answers with the OK script. Failures are reported through launcher
 * error messages instead of HTTP status codes.
 */
package de.ixveza.eclipse.launcher.communication;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.model.Profile;

import fi.iki.elonen.NanoHTTPD;

import java.util.NoSuchElementException;

/**
 * Request handler for {@code /launchProfile}, launches an eclipse.
 *
 */
public class LaunchProfileRequestHandler extends ProfileAccessRequestHandler {

	/**
	 * Initializes the handler.
	 *
	 * @param httpListener
	 *            The listener.
	 */
	public LaunchProfileRequestHandler(final HTTPListener httpListener) {
		super(httpListener);
	}

	@Override
	public boolean accepts(final NanoHTTPD.IHTTPSession session) {
		return "/launchProfile".equals(session.getUri());
	}

	@Override
	public NanoHTTPD.Response handle(final NanoHTTPD.IHTTPSession session) {
		final Launcher launcher = httpListener.getLauncher();
		try {

			final Profile profile = getProfile(session);

			// A null profile skips launching and reaches the final OK response without any
			// message.
			if (profile != null) {
				try {
					launcher.launch(profile);
					// show is called only when the profile is still not installed after launch is
					// called.
					if (!profile.isInstalled()) {
						show(session);
					}
				} catch (final Exception e) {
					getLauncher().showInternalError("Error launching a profile", e);
					show(session);
					getLauncher().showError("Launcher.MessageRemoteLaunchProfileFailed", profile.getDisplayname());
				}
				return HTTPListener.respondOkScript();
			}
		} catch (final NoSuchElementException e) {
			show(session);
			launcher.showError("Launcher.MessageRemoteLaunchUnknownProfile");
		}
		return HTTPListener.respondOkScript();
	}

}
