// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.setup.workingsets;

import static org.eclipse.oomph.base.impl.ModelPackageImpl.get;

import org.eclipse.emf.common.util.EList;
import org.eclipse.oomph.workingsets.WorkingSet;
import org.eclipse.oomph.setup.SetupTask;

public interface WorkingSetTask extends SetupTask {
	default EList<WorkingSet> getWorkingSets() {
		return get(this, "workingSets");
	}
}
