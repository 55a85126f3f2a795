// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.setup.workingsets;

import org.eclipse.emf.ecore.EFactory;
import org.eclipse.oomph.base.impl.ModelPackageImpl;

public interface SetupWorkingSetsFactory extends EFactory {
	SetupWorkingSetsFactory eINSTANCE = (SetupWorkingSetsFactory)ModelPackageImpl.get("http://www.eclipse.org/oomph/setup/workingsets/1.0").getEFactoryInstance();

	WorkingSetTask createWorkingSetTask();
}
