// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.resources;

import org.eclipse.emf.ecore.EFactory;
import org.eclipse.oomph.base.impl.ModelPackageImpl;

public interface ResourcesFactory extends EFactory {
	ResourcesFactory eINSTANCE = (ResourcesFactory)ModelPackageImpl.get("http://www.eclipse.org/oomph/resources/1.0").getEFactoryInstance();

	SourceLocator createSourceLocator();
}
