/*
 * Handles install requests. It calls show, reads the conversion tracking state, and, when a
 * profileid parameter is present, starts a background task that may log in with a temporary token
 * and then adds and confirms the online profile. The HTTP response is returned without waiting for
 * that task. A handler-wide atomic flag lets only one install task do work at a time, and errors
 * are reported through launcher error messages.
 */
package de.ixveza.eclipse.launcher.communication;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.utils.StringUtils;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.concurrent.Task;

/**
 * Request handler for {@code /install?profileid=}, enables the installation of
 * eclipse.
 *
 */
class InstallRequestHandler extends ShowLauncherRequestHandler {

	/**
	 * Initializes the handler.
	 *
	 * @param httpListener
	 *            The listener.
	 */
	InstallRequestHandler(final HTTPListener httpListener) {
		super(httpListener);
	}

	@Override
	public boolean accepts(final NanoHTTPD.IHTTPSession session) {
		return "/install".equals(session.getUri());
	}

	/**
	 * Shared by every task this handler instance creates: set on entry and cleared in the task's
	 * finally block.
	 */
	private final AtomicBoolean handling = new AtomicBoolean(false);

	@Override
	public NanoHTTPD.Response handle(final NanoHTTPD.IHTTPSession session) {
		show(session);

		final String profileId = session.getParms().get("profileid");
		// Read before the tracking is invalidated and the task starts, so the response reflects
		// the state when the request arrived.
		final boolean shouldSendWelcomeId = !httpListener.getLauncher().getConversionTrackingHandler().isConversionAlreadyTracked();

		if (profileId != null) {
			// ensure that we do not open the conversion tracking when
			// installing profiles
			httpListener.getLauncher().getConversionTrackingHandler().invalidateOpenBrowserToTrack();

			final Task<Void> task = new Task<Void>() {
				@Override
				protected Void call() throws Exception {
					// only allow one profile-read operation
					if (handling.getAndSet(true)) {
						return null;
					}
					final Launcher launcher = httpListener.getLauncher();
					try {
						/*
						 * If the user already is remote session, we do not
						 * automatically log the user in. If the use is not
						 * logged in, he is logged-in on the fly.
						 */
						if (!launcher.isSessionLoggedIn()) {
							// The temporary token is used only when no session is logged in. A
							// missing or empty token skips login, and installation is still
							// attempted.
							final String tmpToken = session.getParms().get("tmpToken");
							if (!StringUtils.isNullOrEmpty(tmpToken)) {
								launcher.getCommunication().loginWithTemporaryToken(tmpToken);
							}
						}

						startProfileInstallation(profileId, launcher);

					} catch (final HttpException e) {
						// A 403 gets a message that depends on whether a session is logged in. Any
						// other HTTP code falls back to the generic IO message.
						if (e.getCode() == 403) {
							showAccessForbiddenError(profileId, launcher, e);
							return null;
						} else {
							showDefaultIOError(profileId, launcher, e);
							return null;
						}
					} catch (final IOException e) {
						showDefaultIOError(profileId, launcher, e);
						return null;
					} finally {
						handling.set(false);
					}
					return null;
				}

				private void showAccessForbiddenError(final String profileId, final Launcher launcher, final HttpException e) {
					if (launcher.isSessionLoggedIn()) {
						launcher.showError(
								"HTTPListener.ErrorReadProfileForbiddenLoggedIn", //$NON-NLS-1$
								profileId, e);
					} else {
						launcher.showError(
								"HTTPListener.ErrorReadProfileForbiddenNotLoggedIn", //$NON-NLS-1$
								profileId, e);
					}
				}

				private void showDefaultIOError(final String profileId, final Launcher launcher, final Exception e) {
					launcher.showError(
							"HTTPListener.ErrorReadProfileIOException", //$NON-NLS-1$
							profileId, e);
				}
			};

			// The task runs asynchronously, so install errors never change the HTTP response.
			httpListener.getLauncher().start(task);
		}

		// When conversion is not yet tracked, the analytics client id is passed into the callback
		// response.
		if (shouldSendWelcomeId) {
			return HTTPListener.respondLaunchProfileCallback(getLauncher().getModel().getGoogleAnalyticsCid());
		} else {
			return HTTPListener.respondLaunchProfileCallback();
		}
	}

	/**
	 * An IOException from adding or confirming propagates to the task's handlers, which map it to
	 * an error message.
	 */
	protected void startProfileInstallation(final String profileId, final Launcher launcher) throws IOException {
		final Profile profile = launcher.addOnlineProfile(profileId);
		launcher.confirmInstallation(profile);
	}

}
