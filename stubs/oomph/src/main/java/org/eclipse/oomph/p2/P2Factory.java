// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.p2;

import org.eclipse.emf.ecore.EFactory;
import org.eclipse.oomph.base.impl.ModelPackageImpl;

public interface P2Factory extends EFactory {
	P2Factory eINSTANCE = (P2Factory)ModelPackageImpl.get("http://www.eclipse.org/oomph/p2/1.0").getEFactoryInstance();

	Repository createRepository();

	Repository createRepository(String url);

	Requirement createRequirement(String name);
}
