/*
 * Reads the child entries of a composite repository as URIs. Each child tag's location attribute
 * is resolved against the base URI with AbstractP2RepositoryManager.resolve, and each URI is its
 * own key.
 */
package de.ixveza.eclipse.launcher.utils.p2;

import de.ixveza.eclipse.launcher.utils.XmlHelper;

import java.io.IOException;
import java.net.URI;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class InternalCompositeRepository extends AbstractSimpleP2Repository<URI, URI> {
	private final URI baseUri;

	private static final Pattern CHILD_PATTERN = XmlHelper.tagMatcher("child",
			"", false).pattern();
	private static final Pattern LOCATION_PATTERN = XmlHelper
			.attributeMatcher("location", "").pattern();

	InternalCompositeRepository(URI baseUri) {
		this.baseUri = baseUri;
	}

	@Override
	protected URI readNext(Scanner tagScanner) throws IOException {
		// Child tags without a location attribute are skipped, and null means the scanner is
		// exhausted.
		Matcher matcher = CHILD_PATTERN.matcher("");
		while (tagScanner.hasNext()) {
			String token = tagScanner.next();
			if (matcher.reset(token).find()) {
				URI uri = parseLocation(token);
				if (uri != null) {
					return uri;
				}
			}
		}
		return null;
	}

	private URI parseLocation(String token) throws IOException {
		Matcher matcher = LOCATION_PATTERN.matcher(token);
		if (!matcher.find()) {
			return null;
		}
		String location = matcher.group(1);
		return AbstractP2RepositoryManager.resolve(baseUri, location);
	}

	@Override
	public URI getKey(URI uri) {
		return uri;
	}
}
