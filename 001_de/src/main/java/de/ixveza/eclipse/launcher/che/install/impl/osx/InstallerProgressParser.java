package de.ixveza.eclipse.launcher.che.install.impl.osx;

import de.ixveza.eclipse.launcher.che.install.ProgressParser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses installation log lines of OSX installer where each line might have something like
 * "installer:%5.00".
 *
 */
public class InstallerProgressParser implements ProgressParser {
	/**
	 * Exactly two decimals are captured and further digits are dropped, so "installer:%42.1234"
	 * yields 42.12.
	 */
	private static final Pattern EXTRACT_PROGRESS_PATTERN = Pattern.compile("installer:%(?<currentProgress>\\d+\\.\\d\\d)\\d*");

	@Override
	public Double calcProgress(String currentLine) {
		Matcher matcher = EXTRACT_PROGRESS_PATTERN.matcher(currentLine);
		if (matcher.find()) {
			double percent = Double.parseDouble(matcher.group("currentProgress"));
			// Percent to fraction: 42.12 becomes 0.4212.
			return percent / 100;
		} else {
			return null;
		}
	}
}
