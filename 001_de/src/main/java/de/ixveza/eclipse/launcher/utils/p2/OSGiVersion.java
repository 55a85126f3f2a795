package de.ixveza.eclipse.launcher.utils.p2;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An OSGi version major[.minor[.micro[.qualifier]]]; missing numbers are 0 and a missing
 * qualifier is empty. A p2 version written in "raw:" or "format(...)" notation is not an OSGi
 * version: it is kept as opaque text (numbers 0, qualifier = the text) and not parsed.
 */
public class OSGiVersion implements Comparable<OSGiVersion> {

	private static final Pattern OSGI_VERSION = Pattern
			.compile("(\\d+)(?:\\.(\\d+)(?:\\.(\\d+)(?:\\.([\\w-]+))?)?)?");

	private final int major;
	private final int minor;
	private final int micro;
	private final String qualifier;
	private final boolean opaque;

	/**
	 * @throws IllegalArgumentException
	 *             if the (trimmed) text is neither an OSGi version nor an opaque p2 version.
	 */
	public OSGiVersion(String version) {
		version = version.trim();
		if (version.startsWith("raw:") || version.startsWith("format(")) {
			this.major = 0;
			this.minor = 0;
			this.micro = 0;
			this.qualifier = version;
			this.opaque = true;
			return;
		}
		Matcher matcher = OSGI_VERSION.matcher(version);
		if (!matcher.matches()) {
			throw new IllegalArgumentException("Invalid OSGi version \"" + version + "\"");
		}
		try {
			this.major = Integer.parseInt(matcher.group(1));
			this.minor = matcher.group(2) == null ? 0 : Integer.parseInt(matcher.group(2));
			this.micro = matcher.group(3) == null ? 0 : Integer.parseInt(matcher.group(3));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Invalid OSGi version \"" + version + "\"", e);
		}
		this.qualifier = matcher.group(4) == null ? "" : matcher.group(4);
		this.opaque = false;
	}

	/**
	 * @param qualifier
	 *            may be <code>null</code> for none
	 */
	public OSGiVersion(int major, int minor, int micro, String qualifier) {
		this.major = major;
		this.minor = minor;
		this.micro = micro;
		this.qualifier = qualifier == null ? "" : qualifier;
		this.opaque = false;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public boolean isOpaque() {
		return opaque;
	}

	/**
	 * Compares major, minor and micro numerically, then the qualifier as a string, where an empty
	 * qualifier comes first (1.0.0 &lt; 1.0.0.a).
	 */
	@Override
	public int compareTo(OSGiVersion other) {
		int result = Integer.compare(major, other.major);
		if (result == 0) {
			result = Integer.compare(minor, other.minor);
		}
		if (result == 0) {
			result = Integer.compare(micro, other.micro);
		}
		if (result == 0) {
			result = qualifier.compareTo(other.qualifier);
		}
		return result;
	}

	/**
	 * The opaque text, or "major.minor.micro" plus ".qualifier" when there is one.
	 */
	@Override
	public String toString() {
		if (opaque) {
			return qualifier;
		}
		return major + "." + minor + "." + micro + (qualifier.isEmpty() ? "" : "." + qualifier);
	}
}
