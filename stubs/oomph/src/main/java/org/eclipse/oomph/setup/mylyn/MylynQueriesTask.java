// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.setup.mylyn;

import static org.eclipse.oomph.base.impl.ModelPackageImpl.get;
import static org.eclipse.oomph.base.impl.ModelPackageImpl.set;

import org.eclipse.emf.common.util.EList;
import org.eclipse.oomph.setup.SetupTask;

public interface MylynQueriesTask extends SetupTask {
	default void setConnectorKind(String value) {
		set(this, "connectorKind", value);
	}

	default void setRepositoryURL(String value) {
		set(this, "repositoryURL", value);
	}

	default EList<Query> getQueries() {
		return get(this, "queries");
	}
}
