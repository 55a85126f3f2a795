// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.util;

/**
 * The process-wide offline switch; it starts from the system property oomph.offline.
 */
public final class OfflineMode {
	private static volatile boolean enabled = PropertiesUtil.isProperty("oomph.offline");

	private OfflineMode() {
	}

	public static boolean isEnabled() {
		return enabled;
	}

	public static void setEnabled(boolean enabled) {
		OfflineMode.enabled = enabled;
	}
}
