// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.p2;

import static org.eclipse.oomph.base.impl.ModelPackageImpl.get;
import static org.eclipse.oomph.base.impl.ModelPackageImpl.set;

import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.oomph.base.ModelElement;

public interface Requirement extends ModelElement {
	default String getName() {
		return get(this, "name");
	}

	default void setName(String value) {
		set(this, "name", value);
	}

	/**
	 * Oomph's Requirement also has setNamespace, getFilter and isGreedy; this stub lacks them.
	 */
	default String getNamespace() {
		return get(this, "namespace");
	}

	default VersionRange getVersionRange() {
		return get(this, "versionRange");
	}

	default void setVersionRange(VersionRange value) {
		set(this, "versionRange", value);
	}

	default boolean isOptional() {
		return get(this, "optional");
	}

	default void setOptional(boolean value) {
		set(this, "optional", value);
	}
}
