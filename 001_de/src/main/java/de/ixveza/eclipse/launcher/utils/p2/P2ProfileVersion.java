/*
 * Reads a p2 profile version file lazily and keeps what it parsed until the file's modification
 * time changes. Every public accessor first calls invalidateCache, which drops all cached results
 * when lastModified differs from the stored value. Asking for units forces a full parse through
 * ProfileMetadataRepository, which walks the properties, units and iusProperties sections in that
 * order. Asking only for properties or IU properties runs a throwaway repository subclass that
 * skips to that one section. Once a full parse exists, the property getters read from it instead
 * of the partial caches.
 */
package de.ixveza.eclipse.launcher.utils.p2;

import de.ixveza.eclipse.launcher.utils.LogManager;
import de.ixveza.eclipse.launcher.utils.XmlHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents a P2 Profile Version
 */
public class P2ProfileVersion {

	/**
	 * Tag-token parser for a profile file; all section readers pull from one shared Scanner, so
	 * each consumes tokens only up to its closing tag and the next reader starts where the
	 * previous one stopped.
	 */
	private static class ProfileMetadataRepository extends P2MetadataRepository {

		// Match the ends of 'properties', 'units', and 'iusProperties' XML tags
		// eg. <properties>, </units>
		private static final Pattern SECTION_BOUNDARY_PATTERN = XmlHelper.tagMatcher("(properties|units|iusProperties)", "", false).pattern();

		// Match the beginning of 'property' XML tag
		// eg. <property name="launcher.gathering" />
		private static final Pattern PROPERTY_PATTERN = XmlHelper.tagMatcher("property", "", false).pattern();

		// Match the begining of 'iuProperties' XML tag
		// eg. <iuProperties namespace="org.eclipse.equinox.p2.iu" id="org.example.ide.feature.feature.jar" version="1.0.0">
		private static final Pattern IUPROPERTIES_PATTERN = XmlHelper.tagMatcher("iuProperties", "", false).pattern();

		// Extract value of 'name' XML attribute
		// eg. "name" of <property name="launcher.gathering" />
		private static final Pattern NAME_PATTERN = XmlHelper.attributeMatcher("name", "").pattern();

		// Extract value of 'value' XML attribute
		// eg. "org.example.ide" of <property name="launcher.gathering" value="org.example.ide" />
		private static final Pattern VALUE_PATTERN = XmlHelper.attributeMatcher("value", "").pattern();

		/**
		 * Null until a properties section is read, and stays null when none is found.
		 */
		Map<String, String> properties;

		/**
		 * Keyed by the unit parsed from each iuProperties tag, with that tag's nested properties
		 * as the value; null when no iusProperties section was read.
		 */
		Map<P2InstallableUnit, Map<String, String>> iuProperties;

		protected void load(P2ProfileVersion profileVersion) throws IOException {
			try (InputStream in = XmlHelper.getInputStream(profileVersion.getFile())) {
				load(in);
			}
		}

		@Override
		protected void load(InputStream in) throws IOException {
			// Sections are taken in a fixed order and each is optional: the first boundary found
			// is tested against properties, then units, then iusProperties. For example, if the
			// first boundary is units, properties stays null and parsing goes on with the units.
			Scanner tagScanner = XmlHelper.tagScanner(in);

			// At base section
			String baseSection = readNextBoundary(tagScanner);
			if ("properties".equals(baseSection)) {
				properties = loadProperties(tagScanner);
				baseSection = readNextBoundary(tagScanner);
			}
			if ("units".equals(baseSection)) {
				loadUnits(tagScanner);
				baseSection = readNextBoundary(tagScanner);
			}
			if ("iusProperties".equals(baseSection)) {
				iuProperties = loadIuProperties(tagScanner);
			}
		}

		/**
		 * Consumes tokens until one matches a section boundary and returns the tag name from group
		 * 1, or null when the scanner runs out; the matching token itself is consumed too.
		 */
		static String readNextBoundary(Scanner tagScanner) {
			Matcher end = SECTION_BOUNDARY_PATTERN.matcher("");
			while (tagScanner.hasNext()) {
				String token = tagScanner.next();
				if (end.reset(token).find()) {
					return end.group(1);
				}
			}
			return null;
		}

		/**
		 * Skips boundaries until one equals the given name, for example passing over properties
		 * and units to reach iusProperties; returns false with the scanner exhausted if the name
		 * never appears.
		 */
		static boolean findNextBoundary(Scanner tagScanner, String boundary) {
			for (String found; ((found = readNextBoundary(tagScanner)) != null);) {
				if (boundary.equals(found)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Each iuProperties tag whose unit parses is followed by loadProperties, which consumes
		 * that unit's nested properties up to its /properties token. Reading stops at a token that
		 * trims to /iusProperties, or at end of input.
		 */
		protected Map<P2InstallableUnit, Map<String, String>> loadIuProperties(Scanner tagScanner) {
			Matcher begin = IUPROPERTIES_PATTERN.matcher("");
			Map<P2InstallableUnit, Map<String, String>> iusProperties = new LinkedHashMap<>();
			while (tagScanner.hasNext()) {
				String token = tagScanner.next();
				if ("/iusProperties".equals(token.trim())) {
					break;
				}
				if (begin.reset(token).find()) {
					P2InstallableUnit unit = parseUnit(token);
					if (unit != null) {
						Map<String, String> iuProperties = loadProperties(tagScanner);
						iusProperties.put(unit, iuProperties);
					}
				}
			}
			return Collections.unmodifiableMap(iusProperties);
		}

		/**
		 * Reads the units from the scanner that read the sections before them, up to "/units".
		 */
		protected void loadUnits(Scanner tagScanner) throws IOException {
			List<P2InstallableUnit> contents = new ArrayList<>();
			Map<String, List<P2InstallableUnit>> index = new HashMap<>();
			P2InstallableUnit item;
			while ((item = readNext(tagScanner)) != null) {
				addItem(item, contents, index);
			}
			setContents(contents, index);
		}

		/**
		 * Collects property tags until a token that trims to /properties. A tag without a name
		 * attribute is ignored, and one without a value maps to null. A repeated name keeps the
		 * last value but holds its first position in insertion order.
		 */
		protected Map<String, String> loadProperties(Scanner tagScanner) {
			Matcher begin = PROPERTY_PATTERN.matcher("");
			Matcher nameAttr = NAME_PATTERN.matcher("");
			Matcher valueAttr = VALUE_PATTERN.matcher("");
			Map<String, String> properties = new LinkedHashMap<>();
			while (tagScanner.hasNext()) {
				String token = tagScanner.next();
				if ("/properties".equals(token.trim())) {
					break;
				}
				if (begin.reset(token).find() && nameAttr.reset(token).find()) {
					String name = nameAttr.group(1);
					String value = valueAttr.reset(token).find() ? valueAttr.group(1) : null;
					properties.put(name, value);
				}
			}
			return Collections.unmodifiableMap(properties);
		}

		@Override
		protected P2InstallableUnit parseUnit(String token) {
			return super.parseUnit(token);
		}

		public Map<String, String> getProperties() {
			return properties;
		}

		public Map<P2InstallableUnit, Map<String, String>> getIuProperties() {
			return iuProperties;
		}

	}

	private final P2Profile profile;

	private final File profileVersionFile;

	/**
	 * -1 means nothing is cached yet, so the first invalidateCache always clears the caches and
	 * records the file's time.
	 */
	private long cachedVersion = -1L;

	/**
	 * Filled by the section-only parse in revalidateProperties; cleared when a full parse is made,
	 * because metadata then holds the properties.
	 */
	private Map<String, String> properties;

	private Map<P2InstallableUnit, Map<String, String>> iuProperties;

	private ProfileMetadataRepository metadata;

	protected P2ProfileVersion(P2Profile p2Profile, File version) {
		this.profile = p2Profile;
		this.profileVersionFile = version;
	}

	public P2Profile getProfile() {
		return this.profile;
	}

	public File getFile() {
		return this.profileVersionFile;
	}

	/**
	 * Retrieves the version number of this profile based on the profile file name
	 * 
	 * @return The id of this P2 profile version
	 */
	public long getId() {
		// Example: 42.profile.gz gives 42 (the text before the first dot). A name with no dot is
		// parsed whole, and abc.profile logs a severe error and yields -1.
		String versionFileName = profileVersionFile.getName();
		String version = versionFileName;
		int dot = versionFileName.indexOf(".");
		if (dot != -1) {
			version = version.substring(0, dot);
		}
		try {
			return Long.parseLong(version);
		} catch (NumberFormatException e) {
			LogManager.get().log(Level.SEVERE, "Unsupported P2 profile filename format: {0}", //$NON-NLS-1$
					versionFileName, e);
		}
		return -1L;
	}

	public List<P2InstallableUnit> getUnits() throws IOException {
		revalidateCache();
		return metadata.getContents();
	}

	public Set<String> getUnitIds() throws IOException {
		revalidateCache();
		return metadata.getKeys();
	}

	public List<P2InstallableUnit> getUnits(String id) throws IOException {
		revalidateCache();
		return metadata.getContents(id);
	}

	/**
	 * Reads all properties from this P2ProfileVersion. Returns a map with string
	 * keys and values. Defers parsing of the corresponding <property> tag from
	 * profile version metadata until required. Returns a read-only view to prevent
	 * modification.
	 * 
	 * @return property map
	 */
	public Map<String, String> getProperties() throws IOException {
		revalidateProperties();
		// A full parse takes precedence; its map is null when the file had no properties section.
		return metadata != null ? metadata.getProperties() : properties;
	}

	public Map<P2InstallableUnit, Map<String, String>> getIuProperties() throws IOException {
		revalidateIuProperties();
		return metadata != null ? metadata.getIuProperties() : iuProperties;
	}

	/**
	 * invalidateCache runs first, so a changed file drops the old parse. The whole file is then
	 * loaded once, and the partial properties cache is cleared because the full parse replaces it.
	 */
	private void revalidateCache() throws IOException {
		invalidateCache();
		if (metadata == null) {
			properties = null;
			metadata = new ProfileMetadataRepository();
			metadata.load(this);
		}
	}

	/**
	 * Parsing is skipped when either cache can already answer. The anonymous subclass seeks
	 * straight to the properties boundary and fills the repository's own properties field, which
	 * getProperties then returns. A file without the section leaves it null, so the next call
	 * parses again.
	 */
	private void revalidateProperties() throws IOException {
		invalidateCache();
		if (properties == null && metadata == null) {
			ProfileMetadataRepository tmpRepository = new ProfileMetadataRepository() {
				@Override
				protected void load(InputStream in) throws IOException {
					Scanner tagScanner = XmlHelper.tagScanner(in);

					if (findNextBoundary(tagScanner, "properties")) {
						properties = loadProperties(tagScanner);
					}
				}
			};
			tmpRepository.load(this);
			this.properties = tmpRepository.getProperties() == null ? null : Collections.unmodifiableMap(tmpRepository.getProperties());
		}
	}

	/**
	 * Works like revalidateProperties for the iusProperties section; findNextBoundary passes over
	 * the properties and units sections without building them.
	 */
	private void revalidateIuProperties() throws IOException {
		invalidateCache();
		if (iuProperties == null && metadata == null) {
			ProfileMetadataRepository tmpRepository = new ProfileMetadataRepository() {
				@Override
				protected void load(InputStream in) throws IOException {
					Scanner tagScanner = XmlHelper.tagScanner(in);

					// Seek till iuProperties section boundary
					if (findNextBoundary(tagScanner, "iusProperties")) {
						iuProperties = loadIuProperties(tagScanner);
					}
				}
			};
			tmpRepository.load(this);
			iuProperties = tmpRepository.getIuProperties() == null ? null : Collections.unmodifiableMap(tmpRepository.getIuProperties());
		}
	}

	/**
	 * Example: with 1000 stored, a call while lastModified is still 1000 keeps all caches, while
	 * 1005 clears properties, iuProperties and metadata and stores 1005. A missing file reports 0,
	 * which is then stored like any other time.
	 */
	private void invalidateCache() {
		// Reset cache on changes to profile version file
		long currentVersion = this.profileVersionFile.lastModified();
		if (this.cachedVersion != -1L && currentVersion == this.cachedVersion) {
			return;
		}
		this.properties = null;
		this.iuProperties = null;
		this.metadata = null;
		this.cachedVersion = currentVersion;
	}

}
