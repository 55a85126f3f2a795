// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.p2.core;

import java.net.URI;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.equinox.p2.repository.IRepositoryManager;
import org.eclipse.oomph.p2.internal.core.AgentManagerImpl;

public final class P2Util {
	private P2Util() {
	}

	public static AgentManager getAgentManager() {
		return AgentManagerImpl.INSTANCE;
	}

	/**
	 * The locations of the manager's non-system repositories.
	 */
	public static Set<String> getKnownRepositories(IRepositoryManager<?> manager) {
		Set<String> result = new LinkedHashSet<>();
		for (URI uri : manager.getKnownRepositories(IRepositoryManager.REPOSITORIES_NON_SYSTEM)) {
			result.add(uri.toString());
		}

		return result;
	}
}
