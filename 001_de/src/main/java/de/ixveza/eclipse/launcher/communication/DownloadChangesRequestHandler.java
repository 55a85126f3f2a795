/*
 * Handles any request to /client/downloadChanges, whatever its method, by resolving the profile
 * through the inherited getProfile and asking the launcher to update its fork.
 * NoSuchElementException maps to not found, IllegalArgumentException to bad request, and any other
 * failure is shown in the launcher and answered as an internal error.
 */
package de.ixveza.eclipse.launcher.communication;

import de.ixveza.eclipse.launcher.model.Profile;

import fi.iki.elonen.NanoHTTPD;

import java.util.NoSuchElementException;

/**
 * Request handler for downloading the changes from the fork.
 */
public class DownloadChangesRequestHandler extends ProfileAccessRequestHandler {

	/**
	 * Constructor
	 * 
	 * @param httpListener
	 */
	DownloadChangesRequestHandler(HTTPListener httpListener) {
		super(httpListener);
	}

	@Override
	public boolean accepts(final NanoHTTPD.IHTTPSession session) {
		return "/client/downloadChanges".equals(session.getUri());
	}

	@Override
	public NanoHTTPD.Response handle(final NanoHTTPD.IHTTPSession session) {
		try {
			downloadChanges(session);
			return HTTPListener.respondOkScript();
		} catch (NoSuchElementException e) {
			return HTTPListener.respondNotFound();
		} catch (IllegalArgumentException e) {
			return HTTPListener.respondBadRequest();
		} catch (Exception e) {
			getLauncher().showInternalError("Error uploading changes for profile", e);
			return HTTPListener.respondInternalError();
		}
	}

	/**
	 * Updates the fork of the requested profile.
	 * 
	 * @param session
	 */
	protected void downloadChanges(NanoHTTPD.IHTTPSession session) {
		Profile profile = getProfile(session);
		getLauncher().updateFork(profile);
	}
}
