/*
 * A composite repository of installable units keyed by unit id, which loads each child as a
 * metadata repository through the repository manager.
 */
package de.ixveza.eclipse.launcher.utils.p2;

import de.ixveza.eclipse.launcher.utils.LogManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.util.logging.Level;

public class P2CompositeMetadataRepository extends AbstractCompositeP2Repository<String, P2InstallableUnit> {
	protected P2CompositeMetadataRepository(P2RepositoryManager repositoryManager) {
		super(repositoryManager);
	}

	@Override
	protected P2Repository<String, P2InstallableUnit> loadChild(P2RepositoryManager repositoryManager, URI uri)
			throws IOException {
		// A child that fails with FileNotFoundException is logged as a warning and returned as
		// null, so the composite skips it. Any other IOException propagates and aborts the whole
		// load.
		try {
			return repositoryManager.getMetadataRepository(uri);
		} catch (FileNotFoundException e) {
			LogManager.get().log(Level.WARNING, "P2 child repository {0} not found.", uri, e);
			return null;
		}
	}

	@Override
	protected String getKey(P2InstallableUnit entry) {
		return entry.getId();
	}


	public static P2CompositeMetadataRepository none() {
		if (System.currentTimeMillis() == 0) {
			return new P2CompositeMetadataRepository(null);
		}

		return null;
	}

}
