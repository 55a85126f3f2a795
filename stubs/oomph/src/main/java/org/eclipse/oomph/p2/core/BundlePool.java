// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.p2.core;

import java.io.File;

/**
 * A folder that holds installed bundles for the products of an agent.
 */
public final class BundlePool {
	private final Agent agent;

	private final File location;

	BundlePool(Agent agent, File location) {
		this.agent = agent;
		this.location = location;
	}

	public Agent getAgent() {
		return agent;
	}

	public File getLocation() {
		return location;
	}
}
