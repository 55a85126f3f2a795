// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.setup;

import static org.eclipse.oomph.base.impl.ModelPackageImpl.get;
import static org.eclipse.oomph.base.impl.ModelPackageImpl.set;

import org.eclipse.emf.common.util.EList;

/**
 * Oomph leaves these abstract; here strings name each feature.
 */
public interface ProductCatalog extends Scope {
	default Index getIndex() {
		return get(this, "index");
	}

	default void setIndex(Index value) {
		set(this, "index", value);
	}

	default EList<Product> getProducts() {
		return get(this, "products");
	}
}
