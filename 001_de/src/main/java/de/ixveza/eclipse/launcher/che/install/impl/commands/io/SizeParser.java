/*
 * Converts between human-readable sizes such as "1.5 MB" and byte counts, using binary units of
 * 1024. Parsing always goes through a whole number of bytes before any conversion to another unit.
 */
package de.ixveza.eclipse.launcher.che.install.impl.commands.io;

import de.ixveza.eclipse.launcher.utils.Commons;

import java.text.MessageFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SizeParser {

	public static enum SizeUnit {

		/**
		 * Factors are powers of 1024, and labels are matched ignoring case by parse.
		 */
		BYTES(1, "B"), KILOBYTES(1024, "KB"), MEGABYTES(1024 * 1024, "MB"), GIGABYTES(1024 * 1024 * 1024, "GB");

		private final long bytes;
		private final String label;

		private SizeUnit(long bytes, String label) {
			this.bytes = bytes;
			this.label = label;
		}

		public long bytes() {
			return this.bytes;
		}

		public String label() {
			return this.label;
		}

		public double convert(long bytes) {
			return bytes / (double) this.bytes;
		}

		public double convert(double size, SizeUnit unit) {
			// Converts through bytes; MEGABYTES.convert(2, GIGABYTES) is 2 * 1073741824 / 1048576
			// = 2048.
			return size * unit.bytes / (double) this.bytes;
		}

		public static SizeUnit parse(String unit) {
			if (Commons.isEmpty(unit)) {
				return BYTES;
			}
			for (SizeUnit sizeUnit : values()) {
				if (sizeUnit.label.equalsIgnoreCase(unit)) {
					return sizeUnit;
				}
			}
			throw new IllegalArgumentException("Unknown size unit: " + unit);
		}

		public String format(double size) {
			// Shows at most three fraction digits, so 1.5 in MEGABYTES prints as "1.5 MB".
			return MessageFormat.format("{0,number,#.###} {1}", size, this.label);
		}

		public String format(long bytes) {
			return format(convert(bytes));
		}
		
		public static SizeUnit unitFor(long bytes) {
			SizeUnit[] units = values();
			for (int i = units.length - 1; i >= 0; i--) {
				// A unit is chosen only once the size reaches 1.125 times it, so 1100 bytes stays
				// BYTES while 1152 becomes KILOBYTES.
				if (bytes >= units[i].bytes * 1.125)
					return units[i];
			}
			return BYTES;
		}
	}

	/**
	 * Accepts an optional fraction and an optional K, M or G followed by B, ignoring case, as in
	 * "1.5 mb".
	 */
	private static final Pattern SIZE_PATTERN = Pattern.compile("((?:\\d*\\.)?\\d+)\\s*([KMG]?B)?", Pattern.CASE_INSENSITIVE);

	public static long parseBytes(String s) {
		Matcher matcher = SIZE_PATTERN.matcher(s.trim());
		if (matcher.matches()) {
			String number = matcher.group(1);
			double value = Double.parseDouble(number);
			// Group 2 is null when the string has no unit, as in "512".
			String unit = matcher.groupCount() > 1 ? matcher.group(2) : null;
			SizeUnit sizeUnit = SizeUnit.parse(unit);

			if (value == 0)
				return 0L;

			// Rounds to whole bytes, so "1.5KB" becomes 1.5 * 1024 = 1536.
			return Math.round(SizeUnit.BYTES.convert(value, sizeUnit));
		}
		throw new IllegalArgumentException("Invalid size string: " + s);
	}

	public static double parse(String s, SizeUnit toUnit) {
		// Fractions of a byte are lost before conversion, because parseBytes rounds first.
		return toUnit.convert(parseBytes(s));
	}
}
