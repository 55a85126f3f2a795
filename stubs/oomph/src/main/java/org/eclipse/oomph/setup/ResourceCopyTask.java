// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.setup;

import static org.eclipse.oomph.base.impl.ModelPackageImpl.get;
import static org.eclipse.oomph.base.impl.ModelPackageImpl.set;

/**
 * Both URL accessors name their features by string, unlike Oomph.
 */
public interface ResourceCopyTask extends SetupTask {
	default String getSourceURL() {
		return get(this, "sourceURL");
	}

	default void setSourceURL(String value) {
		set(this, "sourceURL", value);
	}

	default String getTargetURL() {
		return get(this, "targetURL");
	}

	default void setTargetURL(String value) {
		set(this, "targetURL", value);
	}
}
