/*
 * Answers /value requests with one string chosen by the name parameter and computed from the
 * launcher and its profiles. All other parameters, such as id, are passed to the lookup.
 */
package de.ixveza.eclipse.launcher.communication;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.model.Profile;

import fi.iki.elonen.NanoHTTPD;

import java.util.HashMap;
import java.util.Map;

public class TransferValueRequestHandler implements HTTPListener.RequestHandler {
	private HTTPListener httpListener;

	public TransferValueRequestHandler(HTTPListener httpListener) {
		this.httpListener = httpListener;
	}

	@Override
	public boolean accepts(NanoHTTPD.IHTTPSession session) {
		return "/value".equals(session.getUri());
	}

	@Override
	public NanoHTTPD.Response handle(NanoHTTPD.IHTTPSession session) throws Exception {
		String valueName = session.getParms().get("name");
		try {

			// Works on a copy, so removing name leaves the session's own map unchanged.
			Map<String, String> allParameters = new HashMap<>(session.getParms());
			allParameters.remove("name");

			String value = getValue(valueName, allParameters);
			return HTTPListener.respondOk(value);
		} catch (IllegalArgumentException e) {
			return HTTPListener.respondBadRequest();
		} catch (Exception e) {
			return HTTPListener.respondInternalError();
		}
	}

	private String getValue(String valueName, Map<String, String> parameters) {
		Launcher launcher = httpListener.getLauncher();
		if ("profilesServerURL".equals(valueName)) {
			return profilesServerURL();
		}
		if ("profileOnlineURL".equals(valueName)) {
			String profileID = parameters.get("id");
			Profile profile = launcher.getProfile(profileID, false);
			if (profile != null) {
				// Walks the upstream chain to the first online profile. Example: an offline A
				// whose upstream B is online yields the server URL plus "/" and B's id; a chain
				// with no online profile falls through to the exception.
				while (profile != null && !profile.isOnline()) {
					profile = profile.getUpstream();
				}
				if (profile != null) {
					return profilesServerURL() + "/" + profile.getId();
				}
			}
		} else if ("isUpdateAvailable".equals(valueName)) {
			String profileID = parameters.get("id");
			Profile profile = launcher.getProfile(profileID, false);
			if (profile != null) {
				// Reports true only for an installed profile.
				boolean isUpdateAvailable = profile.isUpdateAvailable() && profile.isInstalled();
				return String.valueOf(isUpdateAvailable);
			}
		} else if ("isPublishable".equals(valueName)) {
			String profileID = parameters.get("id");
			Profile profile = launcher.getProfile(profileID, false);
			if (profile != null) {
				boolean isPublishable = profile.isPublishable();
				return String.valueOf(isPublishable);
			}
		}
		// Reached for an unrecognized or null name, and whenever the requested profile id is not
		// found.
		throw new IllegalArgumentException("Value " + valueName + " undefined");
	}

	private String profilesServerURL() {
		Launcher launcher = httpListener.getLauncher();
		// Built from the protocol and the application's absolute path, not from the server and
		// port used by the statistics client.
		return launcher.getCommunicationProtocol() + "://" + launcher.getAbsolutePathToApplication();
	}

}
