// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.setup.impl;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.oomph.setup.ProductCatalog;
import org.eclipse.oomph.setup.SetupPackage;

public class ProductCatalogImpl extends ScopeImpl implements ProductCatalog {
	protected ProductCatalogImpl() {
	}

	@Override
	protected EClass eStaticClass() {
		return (EClass)SetupPackage.eINSTANCE.getEClassifier("ProductCatalog");
	}
}
