/*
 * Parses installable units from the tag tokens that the base class's Scanner supplies. Each unit
 * tag with both an id and a version attribute becomes one unit, and units are keyed by id.
 */
package de.ixveza.eclipse.launcher.utils.p2;

import de.ixveza.eclipse.launcher.utils.XmlHelper;

import java.io.IOException;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class P2MetadataRepository extends
		AbstractSimpleP2Repository<String, P2InstallableUnit> {
	private static final Pattern UNIT_PATTERN = XmlHelper.tagMatcher("unit", "", false).pattern();
	private static final Pattern ID_PATTERN = XmlHelper.attributeMatcher("id", "").pattern();
	private static final Pattern VERSION_PATTERN = XmlHelper.attributeMatcher("version", "").pattern();

	/**
	 * Protected default constructor for subclasses.
	 */
	protected P2MetadataRepository() {
		super();
	}

	@Override
	protected P2InstallableUnit readNext(Scanner tagScanner) throws IOException {
		Matcher matcher = UNIT_PATTERN.matcher("");
		while (tagScanner.hasNext()) {
			String token = tagScanner.next();
			// A "/units" token ends reading, so unit tags after the units section are not
			// returned.
			if ("/units".equals(token.trim())) {
				return null;
			}
			// A unit tag missing either attribute is skipped, and scanning continues with the next
			// token.
			if (matcher.reset(token).find()) {
				P2InstallableUnit unit = parseUnit(token);
				if (unit != null) {
					return unit;
				}
			}
		}
		return null;
	}

	/**
	 * Parses a line for unit tags.
	 * 
	 * @param token
	 *            Line to parse
	 * @return Unit if found or <code>null</code>
	 */
	protected P2InstallableUnit parseUnit(String token) {
		Matcher matcher = ID_PATTERN.matcher(token);
		if (!matcher.find()) {
			return null;
		}
		String id = matcher.group(1);

		matcher = VERSION_PATTERN.matcher(token);
		if (!matcher.find()) {
			return null;
		}
		String version = matcher.group(1);

		return new P2InstallableUnit(id, new OSGiVersion(version));
	}

	@Override
	public String getKey(P2InstallableUnit entry) {
		return entry.getId();
	}
}
