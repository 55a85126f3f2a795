// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.util;

public final class StringUtil {
	private StringUtil() {
	}

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * "Git Clone" gives "git Clone".
	 */
	public static String uncap(String str) {
		return isEmpty(str) ? str : Character.toLowerCase(str.charAt(0)) + str.substring(1);
	}
}
