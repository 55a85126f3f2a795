/*
 * Handles /client/uploadChanges by resolving the profile named in the request through the base
 * class and publishing it through the launcher.
 */
package de.ixveza.eclipse.launcher.communication;

import de.ixveza.eclipse.launcher.model.Profile;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.util.NoSuchElementException;

public class UploadChangesRequestHandler extends ProfileAccessRequestHandler {

	UploadChangesRequestHandler(HTTPListener httpListener) {
		super(httpListener);
	}

	@Override
	public boolean accepts(NanoHTTPD.IHTTPSession session) {
		return "/client/uploadChanges".equals(session.getUri());
	}

	@Override
	public NanoHTTPD.Response handle(NanoHTTPD.IHTTPSession session) {
		try {
			uploadChanges(session);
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

	protected void uploadChanges(NanoHTTPD.IHTTPSession session) throws IOException {
		Profile profile = getProfile(session);
		getLauncher().publish(profile);
	}

}
