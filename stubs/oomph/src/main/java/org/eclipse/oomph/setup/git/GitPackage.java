// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.setup.git;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.oomph.base.impl.ModelPackageImpl;

public interface GitPackage extends EPackage {
	String eNS_URI = "http://www.eclipse.org/oomph/setup/git/1.0";

	GitPackage eINSTANCE = ModelPackageImpl.get(eNS_URI);

	interface Literals {
		EAttribute GIT_CLONE_TASK__LOCATION = (EAttribute)((EClass)eINSTANCE.getEClassifier("GitCloneTask")).getEStructuralFeature("location");
	}
}
