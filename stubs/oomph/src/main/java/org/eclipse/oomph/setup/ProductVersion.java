// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.setup;

import static org.eclipse.oomph.base.impl.ModelPackageImpl.get;

public interface ProductVersion extends Scope {
	default Product getProduct() {
		return get(this, "product");
	}
}
