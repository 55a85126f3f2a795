package de.ixveza.eclipse.launcher.pages.handler;

import de.ixveza.eclipse.launcher.Launcher;

/**
 * Opens an external link by calling {@link Launcher#openExternalLink(String)}.
 */
public class OpenExternalLinkHandler extends SimpleActionHandler {

	@Override
	public Object action(final Launcher launcher, String id, String... args) {
		// Opens the link only when exactly one argument is given, yet always returns true.
		if (args.length == 1) {
			launcher.openExternalLink(args[0]);
		}
		return true;
	}
	
}
