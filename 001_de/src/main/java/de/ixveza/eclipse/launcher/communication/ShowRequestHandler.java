/*
 * Handles /show and /client/show by showing the launcher through the shared base logic, then
 * answers with the OK script response.
 */
package de.ixveza.eclipse.launcher.communication;

import fi.iki.elonen.NanoHTTPD;

class ShowRequestHandler extends ShowLauncherRequestHandler {

	ShowRequestHandler(HTTPListener httpListener) {
		super(httpListener);
	}

	@Override
	public boolean accepts(NanoHTTPD.IHTTPSession session) {
		// The client plug-in asks for the same job at /client/show.
		return "/show".equals(session.getUri()) || "/client/show".equals(session.getUri());
	}

	@Override
	public NanoHTTPD.Response handle(NanoHTTPD.IHTTPSession session) {
		show(session);
		return HTTPListener.respondOkScript();
	}

}
