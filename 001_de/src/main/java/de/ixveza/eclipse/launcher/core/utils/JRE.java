package de.ixveza.eclipse.launcher.core.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Version strings of Java runtimes and of the OS as printed by tools.
 */
public final class JRE {

	private static final Pattern VERSION = Pattern.compile("\\d+(?:\\.\\d+)+");

	private JRE() {
	}

	/**
	 * The first dotted number in the text, e.g. "10.0.19045.3803" for "Microsoft Windows [Version
	 * 10.0.19045.3803]"; "" if there is none.
	 */
	public static String normalizeVersionString(String text) {
		Matcher matcher = VERSION.matcher(text);
		return matcher.find() ? matcher.group() : "";
	}

	/**
	 * The first parts numbers of a Java version, missing ones as 0: "1.8.0_60" gives {1, 8, 0, 60}
	 * and "11.0.2" gives {11, 0, 2, 0} for 4 parts.
	 */
	public static int[] getNormalizedJavaVersion(String javaVersion, int parts) {
		int[] version = new int[parts];
		String[] numbers = javaVersion == null ? new String[0] : javaVersion.split("\\D+");
		int i = 0;
		for (String number : numbers) {
			if (i == parts) {
				break;
			}
			if (!number.isEmpty()) {
				version[i++] = Integer.parseInt(number);
			}
		}
		return version;
	}
}
