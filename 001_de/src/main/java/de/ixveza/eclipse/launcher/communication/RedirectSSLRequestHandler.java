package de.ixveza.eclipse.launcher.communication;

import fi.iki.elonen.NanoHTTPD;

/**
 * Request handler for {@code /https}, only on plain HTTP: starts the SSL listener if needed and
 * redirects the client to it (303 with the HTTPS base URL as Location).
 */
class RedirectSSLRequestHandler implements HTTPListener.RequestHandler {

	private final HTTPListener httpListener;

	RedirectSSLRequestHandler(HTTPListener httpListener) {
		this.httpListener = httpListener;
	}

	@Override
	public boolean accepts(NanoHTTPD.IHTTPSession session) {
		return "/https".equals(session.getUri());
	}

	@Override
	public NanoHTTPD.Response handle(NanoHTTPD.IHTTPSession session) {
		if (!httpListener.requestSSL()) {
			return HTTPListener.respondError(HTTPListener.ServerStatus.SERVICE_UNAVAILABLE);
		}
		String location = "https://127.0.0.1:" + httpListener.getSSLPort() + "/";
		NanoHTTPD.Response response = HTTPListener.respond(HTTPListener.ServerStatus.SEE_OTHER, NanoHTTPD.MIME_PLAINTEXT, location);
		response.addHeader("Location", location);
		return response;
	}

}
