// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.p2;

import org.eclipse.oomph.base.ModelElement;

import static org.eclipse.oomph.base.impl.ModelPackageImpl.get;
import static org.eclipse.oomph.base.impl.ModelPackageImpl.set;

public interface Repository extends ModelElement {
	default String getURL() {
		return get(this, "url");
	}

	default void setURL(String value) {
		set(this, "url", value);
	}

	/**
	 * Unlike Oomph's Repository, this stub has no setType.
	 */
	default RepositoryType getType() {
		return get(this, "type");
	}
}
