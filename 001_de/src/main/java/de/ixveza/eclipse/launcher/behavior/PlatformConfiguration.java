/*
 * Static pass-through that returns whatever char array AccountPass.getAccountPass yields.
 */
package de.ixveza.eclipse.launcher.behavior;

import de.ixveza.eclipse.launcher.utils.AccountPass;

public class PlatformConfiguration {
	public static char[] getAccountPass() {
		return AccountPass.getAccountPass();
	}
}
