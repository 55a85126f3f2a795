// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.setup;

import static org.eclipse.oomph.base.impl.ModelPackageImpl.get;
import static org.eclipse.oomph.base.impl.ModelPackageImpl.set;

public interface Installation extends Scope {
	default ProductVersion getProductVersion() {
		return get(this, "productVersion");
	}

	default void setProductVersion(ProductVersion value) {
		set(this, "productVersion", value);
	}
}
