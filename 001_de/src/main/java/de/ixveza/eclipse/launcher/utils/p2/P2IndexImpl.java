/*
 * Holds the ordered file names to try for metadata and artifact repositories, either the built-in
 * defaults or an order read from p2.index properties. The static block collects the xz names and
 * composite names from the two base lists, and it drops the xz names from the defaults. A new
 * instance starts with the defaults, and load replaces both lists.
 */
package de.ixveza.eclipse.launcher.utils.p2;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class P2IndexImpl implements P2Index {
	private static final String JAR_SUFFIX = ".jar";
	private static final String XML_SUFFIX = ".xml";

	private static final String METADATA_REPOSITORY_ORDER_KEY = "metadata.repository.factory.order";
	private static final String ARTIFACT_REPOSITORY_ORDER_KEY = "artifact.repository.factory.order";

	/**
	 * A "!" entry ends a configured order, and no default names are then appended after it.
	 */
	private static final String END = "!";

	private static final Set<String> COMPOSITE_FILES;
	private static final List<String> XZ_FILES;

	private static final List<String> DEFAULT_METADATA_ORDER;
	private static final List<String> DEFAULT_ARTIFACT_ORDER;
	static final P2IndexImpl DEFAULT;

	/**
	 * The base lists keep their xz variants only so that the static block can collect them and
	 * exclude them from every order.
	 */
	private static final List<String> DEFAULT_METADATA_ORDER_BASE = Collections
			.unmodifiableList(Arrays.asList("compositeContent.xml.xz",
					"compositeContent.jar", "compositeContent.xml",
					"content.xml.xz", "content.jar", "content.xml"));

	private static final List<String> DEFAULT_ARTIFACT_ORDER_BASE = Collections
			.unmodifiableList(Arrays.asList("compositeArtifacts.xml.xz",
					"compositeArtifacts.jar", "compositeArtifacts.xml",
					"artifacts.xml.xz", "artifacts.jar", "artifacts.xml"));

	static {
		List<String> defaultMetadataOrder = new ArrayList<String>(
				DEFAULT_METADATA_ORDER_BASE);
		List<String> defaultArtifactOrder = new ArrayList<String>(
				DEFAULT_ARTIFACT_ORDER_BASE);
		XZ_FILES = new ArrayList<String>(4);
		// The capacity is (6 + 6) / 2 = 6, matching the three composite names from each list.
		COMPOSITE_FILES = new HashSet<String>(
				(defaultMetadataOrder.size() + defaultArtifactOrder.size()) / 2);
		for (String file : defaultMetadataOrder) {
			if (file.endsWith(".xz"))
				XZ_FILES.add(file);
			if (file.startsWith("composite"))
				COMPOSITE_FILES.add(file);
		}
		for (String file : defaultArtifactOrder) {
			if (file.endsWith(".xz"))
				XZ_FILES.add(file);
			if (file.startsWith("composite"))
				COMPOSITE_FILES.add(file);
		}
		// After removal the metadata default is compositeContent.jar, compositeContent.xml,
		// content.jar, content.xml.
		defaultMetadataOrder.removeAll(XZ_FILES);
		defaultArtifactOrder.removeAll(XZ_FILES);
		DEFAULT_METADATA_ORDER = Collections
				.unmodifiableList(defaultMetadataOrder);
		DEFAULT_ARTIFACT_ORDER = Collections
				.unmodifiableList(defaultArtifactOrder);
		// DEFAULT is created last because the instance field initializers read the default lists,
		// which would still be null if it were created earlier.
		DEFAULT = new P2IndexImpl();
	}

	private List<String> metadataOrder = DEFAULT_METADATA_ORDER;
	private List<String> artifactOrder = DEFAULT_ARTIFACT_ORDER;

	protected P2IndexImpl() {

	}

	/**
	 * Both lists change only after the properties are read; a missing or empty key keeps that
	 * list's default.
	 */
	protected void load(InputStream in) throws IOException {
		Properties properties = new Properties();
		properties.load(in);

		String metadataOrderSpec = properties
				.getProperty(METADATA_REPOSITORY_ORDER_KEY);
		metadataOrder = parseOrder(metadataOrderSpec, DEFAULT_METADATA_ORDER);

		String artifactOrderSpec = properties
				.getProperty(ARTIFACT_REPOSITORY_ORDER_KEY);
		artifactOrder = parseOrder(artifactOrderSpec, DEFAULT_ARTIFACT_ORDER);
	}

	/**
	 * Example: "content.xml,!" gives [content.jar, content.xml]. Without the "!", it gives
	 * [content.jar, content.xml, compositeContent.jar, compositeContent.xml], because defaults
	 * that are not listed yet are appended.
	 */
	private List<String> parseOrder(String orderSpec, List<String> defaultOrder) {
		if (orderSpec == null || orderSpec.isEmpty()) {
			return defaultOrder;
		}

		List<String> resultOrder = new ArrayList<String>(
				defaultOrder.size() / 2);
		String[] parts = orderSpec.split(",");
		boolean gotEnd = false;
		for (String part : parts) {
			part = part.trim();
			if (END.equals(part)) {
				gotEnd = true;
				break;
			}
			// Each .xml name is preceded by its .jar counterpart, so the jar is tried first.
			if (part.endsWith(XML_SUFFIX)) {
				resultOrder.add(part.substring(0,
						part.length() - XML_SUFFIX.length())
						+ JAR_SUFFIX);
			}
			resultOrder.add(part);
		}

		if (!gotEnd) {
			// add remaining elements in default order
			for (String part : defaultOrder) {
				if (!resultOrder.contains(part)) {
					resultOrder.add(part);
				}
			}
		}

		// exclude compressed files in list
		resultOrder.removeAll(XZ_FILES);

		return Collections.unmodifiableList(resultOrder);
	}

	/**
	 * @see de.ixveza.eclipse.launcher.utils.p2.P2Index#getArtifactOrder()
	 */
	@Override
	public List<String> getArtifactOrder() {
		return artifactOrder;
	}

	/**
	 * @see de.ixveza.eclipse.launcher.utils.p2.P2Index#getMetadataOrder()
	 */
	@Override
	public List<String> getMetadataOrder() {
		return metadataOrder;
	}

	/**
	 * Only the exact default composite names match, xz variants included; compositeContent.jar is
	 * composite, content.xml is not.
	 */
	public static boolean isComposite(String name) {
		return COMPOSITE_FILES.contains(name);
	}
}
