package de.ixveza.eclipse.launcher.communication;

import fi.iki.elonen.NanoHTTPD;

/**
 * Request handler for {@code /refreshlogin}: the client plug-in asks the launcher to reload the
 * stored session, e.g. after a login in another instance.
 */
class RefreshLoginRequestHandler implements HTTPListener.RequestHandler {

	private final HTTPListener httpListener;

	RefreshLoginRequestHandler(HTTPListener httpListener) {
		this.httpListener = httpListener;
	}

	@Override
	public boolean accepts(NanoHTTPD.IHTTPSession session) {
		return "/refreshlogin".equals(session.getUri());
	}

	@Override
	public NanoHTTPD.Response handle(NanoHTTPD.IHTTPSession session) {
		// Runs in the background; failures are shown by the launcher itself.
		httpListener.getLauncher().refreshLogin();
		return HTTPListener.respondOk();
	}

}
