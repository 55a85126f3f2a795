// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.setup;

import static org.eclipse.oomph.base.impl.ModelPackageImpl.get;
import static org.eclipse.oomph.base.impl.ModelPackageImpl.set;

import org.eclipse.emf.common.util.EList;

/**
 * Defaults here; Oomph's generated interface leaves them abstract.
 */
public interface Product extends Scope {
	default ProductCatalog getProductCatalog() {
		return get(this, "productCatalog");
	}

	default void setProductCatalog(ProductCatalog value) {
		set(this, "productCatalog", value);
	}

	default EList<ProductVersion> getVersions() {
		return get(this, "versions");
	}
}
