// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.util;

public final class PropertiesUtil {
	private PropertiesUtil() {
	}

	/**
	 * True when the system property is set to "true" (any case).
	 */
	public static boolean isProperty(String name) {
		return Boolean.parseBoolean(System.getProperty(name));
	}
}
