// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.setup.p2;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.oomph.base.impl.ModelPackageImpl;

public interface SetupP2Package extends EPackage {
	String eNS_URI = "http://www.eclipse.org/oomph/setup/p2/1.0";

	SetupP2Package eINSTANCE = ModelPackageImpl.get(eNS_URI);

	EClass getP2Task();

	interface Literals {
		EClass P2_TASK = eINSTANCE.getP2Task();
	}
}
