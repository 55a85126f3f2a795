// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.setup.internal.core;

/**
 * The setup core bundle; the project asks OSGi for this class's bundle (and its version).
 */
public final class SetupCorePlugin {
	private SetupCorePlugin() {
	}
}
