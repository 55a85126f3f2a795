// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.setup.impl;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.oomph.setup.ProjectCatalog;
import org.eclipse.oomph.setup.SetupPackage;

public class ProjectCatalogImpl extends ScopeImpl implements ProjectCatalog {
	protected ProjectCatalogImpl() {
	}

	@Override
	protected EClass eStaticClass() {
		return (EClass)SetupPackage.eINSTANCE.getEClassifier("ProjectCatalog");
	}
}
