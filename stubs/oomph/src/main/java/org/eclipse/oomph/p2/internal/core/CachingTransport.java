// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.p2.internal.core;

/**
 * Oomph's caching p2 transport; the stand-in's agents use p2's own, so only its debug switch is
 * here.
 */
public final class CachingTransport {
	public static boolean DEBUG;

	private CachingTransport() {
	}
}
