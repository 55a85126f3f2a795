// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.setup;

import static org.eclipse.oomph.base.impl.ModelPackageImpl.get;
import static org.eclipse.oomph.base.impl.ModelPackageImpl.set;

/**
 * Features resolve by string here, not abstract methods.
 */
public interface PreferenceTask extends SetupTask {
	default String getKey() {
		return get(this, "key");
	}

	default void setKey(String value) {
		set(this, "key", value);
	}

	default String getValue() {
		return get(this, "value");
	}

	default void setValue(String value) {
		set(this, "value", value);
	}
}
