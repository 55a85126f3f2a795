// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.setup;

import static org.eclipse.oomph.base.impl.ModelPackageImpl.get;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.oomph.base.ModelElement;

/**
 * These getters are string-keyed defaults, unlike Oomph's abstract ones.
 */
public interface Index extends ModelElement {
	default EList<EPackage> getDiscoverablePackages() {
		return get(this, "discoverablePackages");
	}

	default EList<ProductCatalog> getProductCatalogs() {
		return get(this, "productCatalogs");
	}

	default EList<ProjectCatalog> getProjectCatalogs() {
		return get(this, "projectCatalogs");
	}
}
