/*
 * Supplies the analytics identity from the launcher. The id is the model's stored Google Analytics
 * client id, and the email is the current session's email.
 */
package de.ixveza.eclipse.launcher.analytics;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.platform.analytics.UserIdProvider;

public class LauncherUserIdProvider implements UserIdProvider {

	private Launcher launcher;

	public LauncherUserIdProvider(Launcher launcher){
		this.launcher = launcher;
	}

	@Override
	public String localUserIdentifier() {
		return launcher.getModel().getGoogleAnalyticsCid();
	}
	
	@Override
	public String localUserEmail() {
		return launcher.getSessionEmail();
	}
	
}
