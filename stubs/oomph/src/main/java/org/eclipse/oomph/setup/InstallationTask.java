// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.setup;

import static org.eclipse.oomph.base.impl.ModelPackageImpl.get;
import static org.eclipse.oomph.base.impl.ModelPackageImpl.set;

/**
 * String-named feature access, unlike Oomph's abstract getters.
 */
public interface InstallationTask extends SetupTask {
	default String getLocation() {
		return get(this, "location");
	}

	default void setLocation(String value) {
		set(this, "location", value);
	}

	default String getRelativeProductFolder() {
		return get(this, "relativeProductFolder");
	}
}
