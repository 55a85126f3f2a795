// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.setup;

import static org.eclipse.oomph.base.impl.ModelPackageImpl.get;
import static org.eclipse.oomph.base.impl.ModelPackageImpl.set;

public interface CompoundTask extends SetupTask, SetupTaskContainer {
	default String getName() {
		return get(this, "name");
	}

	default void setName(String value) {
		set(this, "name", value);
	}
}
