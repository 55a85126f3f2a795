// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.setup.mylyn;

import static org.eclipse.oomph.base.impl.ModelPackageImpl.get;
import static org.eclipse.oomph.base.impl.ModelPackageImpl.set;

import org.eclipse.emf.common.util.EList;
import org.eclipse.oomph.setup.SetupTask;

public interface MylynBuildsTask extends SetupTask {
	default void setConnectorKind(String value) {
		set(this, "connectorKind", value);
	}

	default void setServerURL(String value) {
		set(this, "serverURL", value);
	}

	default EList<BuildPlan> getBuildPlans() {
		return get(this, "buildPlans");
	}
}
