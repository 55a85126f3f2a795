// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.setup.mylyn;

import static org.eclipse.oomph.base.impl.ModelPackageImpl.get;
import static org.eclipse.oomph.base.impl.ModelPackageImpl.set;

import org.eclipse.emf.common.util.EMap;
import org.eclipse.oomph.base.ModelElement;

public interface Query extends ModelElement {
	default void setSummary(String value) {
		set(this, "summary", value);
	}

	default void setURL(String value) {
		set(this, "url", value);
	}

	default EMap<String, String> getAttributes() {
		return get(this, "attributes");
	}
}
