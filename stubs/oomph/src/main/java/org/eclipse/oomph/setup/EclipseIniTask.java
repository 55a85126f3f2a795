// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.setup;

import static org.eclipse.oomph.base.impl.ModelPackageImpl.get;
import static org.eclipse.oomph.base.impl.ModelPackageImpl.set;

/**
 * Accessors here go by feature-name strings, not abstract methods.
 */
public interface EclipseIniTask extends SetupTask {
	default String getOption() {
		return get(this, "option");
	}

	default void setOption(String value) {
		set(this, "option", value);
	}

	default String getValue() {
		return get(this, "value");
	}

	default void setValue(String value) {
		set(this, "value", value);
	}

	default boolean isVm() {
		return get(this, "vm");
	}

	default void setVm(boolean value) {
		set(this, "vm", value);
	}
}
