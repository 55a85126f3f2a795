/*
 * Answers the two profile properties by querying the launcher HTTP bridge afresh on every test
 * call. The receiver, args and expectedValue are ignored.
 */
package de.ixveza.eclipse.launcher.client.util;

import de.ixveza.eclipse.launcher.client.LauncherClientHttpBridge;
import de.ixveza.eclipse.launcher.client.LauncherClientPlugin;

import org.eclipse.core.expressions.PropertyTester;

/**
 * 
 * this PropertyTester answers the profile properties "isUpdateAvailable" and
 * "isPublishable".
 *
 */
public class ProfilePropertyTester extends PropertyTester {

	@Override
	public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
		
		LauncherClientHttpBridge httpClient = LauncherClientPlugin.getDefaultClient().getHttpClient();
		
		if ("isUpdateAvailable".equals(property)) {
			return httpClient.clientIsUpdateAvailable();
		} else if ("isPublishable".equals(property)) {
			return httpClient.clientIsPublishable();
		} else {
			// Any other property name evaluates to false.
			return false;
		}
	}

}
