// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.setup.mylyn;

import org.eclipse.oomph.base.ModelElement;

import static org.eclipse.oomph.base.impl.ModelPackageImpl.set;

public interface BuildPlan extends ModelElement {
	default void setName(String value) {
		set(this, "name", value);
	}
}
