package de.ixveza.eclipse.launcher.communication;

import de.ixveza.eclipse.launcher.pages.handler.ConversionTrackingHandler;

import fi.iki.elonen.NanoHTTPD;

/**
 * Request handler for {@code /started}: a web page asks whether the launcher runs. The answer is
 * the script callback of {@link InstallRequestHandler}, carrying the client id while the conversion
 * is not tracked yet; the launcher then no longer opens the welcome page itself.
 */
class LauncherStartedRequestHandler implements HTTPListener.RequestHandler {

	private final HTTPListener httpListener;

	LauncherStartedRequestHandler(HTTPListener httpListener) {
		this.httpListener = httpListener;
	}

	@Override
	public boolean accepts(NanoHTTPD.IHTTPSession session) {
		return "/started".equals(session.getUri());
	}

	@Override
	public NanoHTTPD.Response handle(NanoHTTPD.IHTTPSession session) {
		ConversionTrackingHandler conversionTrackingHandler = httpListener.getLauncher().getConversionTrackingHandler();
		boolean shouldSendWelcomeId = !conversionTrackingHandler.isConversionAlreadyTracked();
		conversionTrackingHandler.invalidateOpenBrowserToTrack();

		if (shouldSendWelcomeId) {
			return HTTPListener.respondLaunchProfileCallback(httpListener.getLauncher().getModel().getGoogleAnalyticsCid());
		} else {
			return HTTPListener.respondLaunchProfileCallback();
		}
	}

}
