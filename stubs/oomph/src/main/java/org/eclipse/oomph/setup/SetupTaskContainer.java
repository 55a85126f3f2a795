// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.setup;

import static org.eclipse.oomph.base.impl.ModelPackageImpl.get;

import org.eclipse.emf.common.util.EList;
import org.eclipse.oomph.base.ModelElement;

public interface SetupTaskContainer extends ModelElement {
	default EList<SetupTask> getSetupTasks() {
		return get(this, "setupTasks");
	}
}
