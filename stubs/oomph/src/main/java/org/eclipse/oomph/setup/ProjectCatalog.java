// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.setup;

import static org.eclipse.oomph.base.impl.ModelPackageImpl.get;
import static org.eclipse.oomph.base.impl.ModelPackageImpl.set;

public interface ProjectCatalog extends ProjectContainer {
	default Index getIndex() {
		return get(this, "index");
	}

	default void setIndex(Index value) {
		set(this, "index", value);
	}
}
