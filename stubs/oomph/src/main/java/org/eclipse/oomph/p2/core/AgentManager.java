// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.p2.core;

import java.io.File;

/**
 * The p2 agents (p2 folders) known to this process.
 */
public interface AgentManager {
	Agent getAgent(File location);

	Agent addAgent(File location);

	BundlePool getBundlePool(File location);

	Agent getCurrentAgent();
}
