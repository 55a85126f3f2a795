// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.setup;

import static org.eclipse.oomph.base.impl.ModelPackageImpl.get;
import static org.eclipse.oomph.base.impl.ModelPackageImpl.set;

public interface Stream extends Scope {
	default Project getProject() {
		return get(this, "project");
	}

	default void setProject(Project value) {
		set(this, "project", value);
	}
}
