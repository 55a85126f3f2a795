// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.setup.p2;

import org.eclipse.emf.ecore.EFactory;

public interface SetupP2Factory extends EFactory {
	SetupP2Factory eINSTANCE = (SetupP2Factory)SetupP2Package.eINSTANCE.getEFactoryInstance();

	P2Task createP2Task();
}
