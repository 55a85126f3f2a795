// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.setup.internal.core.util;

/**
 * Oomph's handler for remote URIs; only its cache-handling load option value is named here.
 */
public final class ECFURIHandlerImpl {
	private ECFURIHandlerImpl() {
	}

	public enum CacheHandling {
		CACHE_WITHOUT_ETAG_CHECKING
	}
}
