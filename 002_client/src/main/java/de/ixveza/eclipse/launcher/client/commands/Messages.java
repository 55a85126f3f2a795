/*
 * Holds localized strings for these command handlers. NLS fills each public static field from the
 * bundle named by BUNDLE_NAME when the class loads, matching field names to keys.
 */
package de.ixveza.eclipse.launcher.client.commands;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS
{
	private static final String BUNDLE_NAME = "de.ixveza.eclipse.launcher.client.commands.messages"; //$NON-NLS-1$
	public static String AbstractLauncherActionHandler_LauncherNotAvailable;
	public static String AbstractLauncherActionHandler_WaitingForLauncher;

	static
	{
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages()
	{
	}
}
