package de.ixveza.eclipse.launcher.communication;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.core.utils.OSUtils;
import de.ixveza.eclipse.launcher.discovery.LocalDiscovery;
import de.ixveza.eclipse.launcher.model.LocalEclipseInstallation;
import de.ixveza.eclipse.launcher.model.LocalWorkspace;
import de.ixveza.eclipse.launcher.model.Profile;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.util.Map;

/**
 * Request handler for POST {@code /client/register}: a running Eclipse tells its installation
 * (<code>eclipse</code>, <code>eclipse-launcher</code>, <code>eclipse-name</code>) and workspace
 * (<code>workspace</code>, <code>workspace-name</code>) and gets the id of its profile as
 * <code>id</code>. A profile of that installation and workspace is reused, otherwise one is created
 * as the local discovery does. 400: parameters missing, 404: no installation, workspace or profile,
 * 503: no model yet.
 */
class RegisterClientRequestHandler implements HTTPListener.RequestHandler {

	private final HTTPListener httpListener;

	RegisterClientRequestHandler(HTTPListener httpListener) {
		this.httpListener = httpListener;
	}

	@Override
	public boolean accepts(NanoHTTPD.IHTTPSession session) {
		return LauncherHttpClient.CLIENT_REGISTER_URL.equals(session.getUri()) && session.getMethod() == NanoHTTPD.Method.POST;
	}

	@Override
	public NanoHTTPD.Response handle(NanoHTTPD.IHTTPSession session) throws Exception {
		Map<String, String> parms = HTTPListener.parsePostData(session);
		String eclipsePath = parms.get(LauncherHttpClient.CLIENT_REGISTER_ECLIPSE_PATH);
		String workspacePath = parms.get(LauncherHttpClient.CLIENT_REGISTER_WORKSPACE_PATH);
		if (eclipsePath == null || workspacePath == null) {
			return HTTPListener.respondBadRequest();
		}

		Launcher launcher = httpListener.getLauncher();
		if (launcher.getModel() == null) {
			return HTTPListener.respondError(HTTPListener.ServerStatus.SERVICE_UNAVAILABLE);
		}

		// eclipse-launcher is the executable's path, or only its name when Eclipse did not tell it.
		String eclipseLauncher = parms.get(LauncherHttpClient.CLIENT_REGISTER_ECLIPSE_LAUNCHER);
		File executable = eclipseLauncher != null && new File(eclipseLauncher).isFile() ? new File(eclipseLauncher)
				: OSUtils.get().findEclipseExecutable(eclipseLauncher, new File(eclipsePath));
		File workspace = new File(workspacePath).getCanonicalFile();
		if (executable == null || !workspace.isDirectory()) {
			return HTTPListener.respondNotFound();
		}

		LocalDiscovery discovery = new LocalDiscovery(launcher);
		Profile profile = discovery.findProfile(launcher.getModel().getProfiles(), executable, workspace);
		if (profile == null) {
			LocalEclipseInstallation installation = discovery.addInstallation(executable, parms.get(LauncherHttpClient.CLIENT_REGISTER_ECLIPSE_NAME));
			LocalWorkspace localWorkspace = discovery.findWorkspace(workspace);
			if (localWorkspace == null) {
				localWorkspace = discovery.createWorkspace(workspace.getPath());
			}
			if (parms.get(LauncherHttpClient.CLIENT_REGISTER_WORKSPACE_NAME) != null) {
				localWorkspace.setName(parms.get(LauncherHttpClient.CLIENT_REGISTER_WORKSPACE_NAME));
			}
			profile = discovery.createOrGetProfile(false, localWorkspace, installation);
			if (profile == null) {
				return HTTPListener.respondNotFound();
			}
			launcher.start(new Runnable() {
				@Override
				public void run() {
					launcher.refreshPage();
				}
			}, true);
		}

		return HTTPListener.respondFormEncodedData(LauncherHttpClient.CLIENT_REGISTER_PROFILE_ID, profile.getId());
	}

}
