/*
 * Gates sending of launcher events on the user having accepted the license version "1.2".
 */
package de.ixveza.eclipse.launcher.analytics;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.events.LauncherEvent;
import de.ixveza.platform.analytics.TnCAcceptanceProvider;
import de.ixveza.platform.analytics.UsageEvent;

public class LauncherTnCAcceptanceProvider implements TnCAcceptanceProvider{
	
	protected Launcher launcher;
	
	public LauncherTnCAcceptanceProvider(Launcher launcher){
		this.launcher = launcher;
	}

	private boolean licenseAccepted(){
		return launcher.getModel().isLicenseAccepted("1.2");
	}
	
	@Override
	public boolean isAllowedToSend(UsageEvent e) {
		// Events that are not LauncherEvents are always allowed. Launcher events depend only on
		// the license flag in the model.
		if(e instanceof LauncherEvent){
			return licenseAccepted();
		} else {
			return true;
		}
	}

}
