/*
 * Opens a browser on a URL picked by args[0]. The keywords ehub and support map to paths under the
 * communication server and application filter path, and any other value is browsed as given.
 */
package de.ixveza.eclipse.launcher.pages.handler;

import de.ixveza.eclipse.launcher.Launcher;

public class BrowseHandler extends SimpleActionHandler {
	@Override
	public Object action(Launcher launcher, String id, String... args) {
		// args[0] must exist, so an empty argument array throws ArrayIndexOutOfBoundsException.
		if ("ehub".equals(args[0])) { //$NON-NLS-1$
			launcher.browse(
					"http://" + launcher.getCommunicationServerAndPort() + "/" + launcher.getApplicationFilterPath() + "/ehub"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		} else if ("support".equals(args[0])) { //$NON-NLS-1$
			launcher.browse("http://" + launcher.getCommunicationServerAndPort() + "/" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ launcher.getApplicationFilterPath() + "/support"); //$NON-NLS-1$
		} else {
			launcher.browse(args[0]);
		}
		return null;
	}
}
