/*
 * Picks a debug action from args[0]. reset-license sets the accepted licence to an empty string,
 * reset-storage clears the model, and any other value, or no argument, switches to the debug page.
 */
package de.ixveza.eclipse.launcher.pages.handler;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.pages.DebugPage;

public class DebugHandler extends SimpleActionHandler {
	
	@Override
	public Object action(Launcher launcher, String id, String... args) {
		String parameter = (args.length > 0 ? args[0] : null);
		if ("reset-license".equals(parameter)) { //$NON-NLS-1$
			launcher.getModel().setLicenseAccepted(""); //$NON-NLS-1$
		} else if ("reset-storage".equals(parameter)) { //$NON-NLS-1$
			launcher.clearModel();
		} else {
			launcher.switchPage(launcher.getPage(DebugPage.class));
		}
		return true;
	}
	
}
