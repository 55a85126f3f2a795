/*
 * Asks the platform analytics to send collected usage data immediately, passing true, and returns
 * null.
 */
package de.ixveza.eclipse.launcher.pages.handler;

import de.ixveza.eclipse.launcher.Launcher;

public class SendUsageDataNowDebugHandler extends SimpleActionHandler {

	@Override
	public Object action(Launcher launcher, String id, String... parameters) throws Exception {
		launcher.getPlatformAnalytics().sendNow(true);
		return null;
	}

}
