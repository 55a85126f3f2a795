package de.ixveza.eclipse.launcher.utils;

import java.math.BigInteger;
import java.util.Comparator;

/**
 * Compares version strings like "16.04", "1.2.3" or "2.0.0-rc.1" the semantic-versioning way:
 * dot-separated parts are compared one by one, numerically when both are numbers and as text
 * otherwise; a missing part counts as 0 ("16.04" equals "16.4.0"). A version with a pre-release
 * ("-...") is lower than the same version without one. Build metadata ("+...") is ignored.
 */
public class SemanticVersionComparator implements Comparator<String> {

	@Override
	public int compare(String version1, String version2) {
		String[] v1 = split(version1);
		String[] v2 = split(version2);
		int result = compareParts(v1[0].split("\\."), v2[0].split("\\."), "0");
		if (result != 0 || (v1[1] == null && v2[1] == null)) {
			return result;
		}
		if (v1[1] == null || v2[1] == null) {
			// only one has a pre-release, and that one is lower
			return v1[1] == null ? 1 : -1;
		}
		// a pre-release with fewer parts is lower: "rc" < "rc.1"
		return compareParts(v1[1].split("\\."), v2[1].split("\\."), null);
	}

	/**
	 * Returns the core version and the pre-release (null if none).
	 */
	private static String[] split(String version) {
		String core = version.trim();
		int plus = core.indexOf('+');
		if (plus >= 0) {
			core = core.substring(0, plus);
		}
		int dash = core.indexOf('-');
		if (dash >= 0) {
			return new String[] { core.substring(0, dash), core.substring(dash + 1) };
		}
		return new String[] { core, null };
	}

	private static int compareParts(String[] parts1, String[] parts2, String missing) {
		for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
			String p1 = i < parts1.length ? parts1[i] : missing;
			String p2 = i < parts2.length ? parts2[i] : missing;
			if (p1 == null || p2 == null) {
				return p1 == null ? -1 : 1;
			}
			int result;
			if (p1.matches("\\d+") && p2.matches("\\d+")) {
				result = new BigInteger(p1).compareTo(new BigInteger(p2));
			} else {
				result = p1.compareTo(p2);
			}
			if (result != 0) {
				return result;
			}
		}
		return 0;
	}
}
