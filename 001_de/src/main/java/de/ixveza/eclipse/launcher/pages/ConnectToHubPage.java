/*
 * Page for connecting to a hub server. It registers a URL validation action, a connect action
 * whose handler receives the profiles tab through setTab, and a file chooser action.
 */
package de.ixveza.eclipse.launcher.pages;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.model.ProfilesTab;
import de.ixveza.eclipse.launcher.pages.handler.ChooserHandler;
import de.ixveza.eclipse.launcher.pages.handler.SimpleActionHandler;
import de.ixveza.eclipse.launcher.utils.StringUtils;

public class ConnectToHubPage extends Page<ConnectToHubPage> {
	
	private class ServerUrlValidationHandler extends SimpleActionHandler {
		
		public ServerUrlValidationHandler() {
		}

		@Override
		public Object action(Launcher launcher, String id, String... parameters) throws Exception {
			// The URL is required; username, password and certificate are optional positional
			// parameters and stay null when absent.
			String serverUrl = parameters[0];
			String username = null;
			if (parameters.length > 1) {
				username = parameters[1];
			}
			String password = null;
			if (parameters.length > 2) {
				password = parameters[2];
			}

			String certificate = null;
			if (parameters.length > 3) {
				certificate = parameters[3];
			}
			
			// Each branch calls stopValidationSpinner in the page script after a one second delay:
			// the secured URL with any of the three credentials empty gets (true, true), the
			// secured URL with all three set falls through to (true) like the unsecured URL, and
			// any other URL gets (false).
			switch (serverUrl) {
				case "https://secured.hub.example":
					if (StringUtils.isNullOrEmpty(username) || StringUtils.isNullOrEmpty(password) || StringUtils.isNullOrEmpty(certificate)) {
						executeScript("setTimeout(function() { stopValidationSpinner(true, true);}, 1000)");
						break;
					}
					//fall through
				case "https://unsecured.hub.example":
					executeScript("setTimeout(function() { stopValidationSpinner(true);}, 1000)");
					break;
				default :
					executeScript("setTimeout(function() { stopValidationSpinner(false);}, 1000)");
					break;
			}
			return null;
		}
	}
	
	private ConnectToHubHandler connectToHubHandler;

	public ConnectToHubPage() {
		//validateServerUrl
		registerAction("validateServerUrl", new ServerUrlValidationHandler());
		connectToHubHandler = new ConnectToHubHandler();
		registerAction("connectToHub", connectToHubHandler);
		registerAction("filechooser", new ChooserHandler());
	}

	public void setTab(ProfilesTab tab) {
		connectToHubHandler.setTab(tab);
	}
}
