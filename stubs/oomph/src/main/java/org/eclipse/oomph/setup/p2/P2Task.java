// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.setup.p2;

import static org.eclipse.oomph.base.impl.ModelPackageImpl.get;

import org.eclipse.emf.common.util.EList;
import org.eclipse.oomph.p2.Repository;
import org.eclipse.oomph.p2.Requirement;
import org.eclipse.oomph.setup.SetupTask;

public interface P2Task extends SetupTask {
	default EList<Requirement> getRequirements() {
		return get(this, "requirements");
	}

	default EList<Repository> getRepositories() {
		return get(this, "repositories");
	}

	default boolean isMergeDisabled() {
		return get(this, "mergeDisabled");
	}
}
