// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.workingsets;

import org.eclipse.emf.ecore.EFactory;
import org.eclipse.oomph.base.impl.ModelPackageImpl;

public interface WorkingSetsFactory extends EFactory {
	WorkingSetsFactory eINSTANCE = (WorkingSetsFactory)ModelPackageImpl.get("http://www.eclipse.org/oomph/workingsets/1.0").getEFactoryInstance();

	WorkingSet createWorkingSet();
}
