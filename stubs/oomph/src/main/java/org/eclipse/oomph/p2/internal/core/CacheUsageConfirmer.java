// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.p2.internal.core;

/**
 * Asked whether a cached copy may be used when a repository cannot be reached; registered as an
 * agent service under SERVICE_NAME.
 */
public abstract class CacheUsageConfirmer {
	public static final String SERVICE_NAME = CacheUsageConfirmer.class.getName();
}
