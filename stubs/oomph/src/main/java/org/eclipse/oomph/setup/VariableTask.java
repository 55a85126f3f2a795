// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.setup;

import static org.eclipse.oomph.base.impl.ModelPackageImpl.get;
import static org.eclipse.oomph.base.impl.ModelPackageImpl.set;

/**
 * Name, value and default value are reached by string keys, unlike Oomph.
 */
public interface VariableTask extends SetupTask {
	default String getName() {
		return get(this, "name");
	}

	default void setName(String value) {
		set(this, "name", value);
	}

	default String getValue() {
		return get(this, "value");
	}

	default void setValue(String value) {
		set(this, "value", value);
	}

	default String getDefaultValue() {
		return get(this, "defaultValue");
	}

	default void setDefaultValue(String value) {
		set(this, "defaultValue", value);
	}
}
