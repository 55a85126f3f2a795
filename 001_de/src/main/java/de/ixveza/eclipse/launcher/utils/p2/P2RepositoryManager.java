package de.ixveza.eclipse.launcher.utils.p2;

import java.io.IOException;
import java.net.URI;

/**
 * Metadata lookups may fail with IOException; index lookups declare no checked exception.
 */
public interface P2RepositoryManager {

	/**
	 * Looks for an available {@link P2Index} on the given {@link URI}.
	 *
	 * @return the index
	 */
	P2Index getIndex(URI uri);

	/**
	 * Looks for an available {@link P2MetadataRepository} on the given {@link URI}.
	 *
	 * @return the metadata repository
	 */
	P2Repository<String, P2InstallableUnit> getMetadataRepository(URI uri) throws IOException;
}
