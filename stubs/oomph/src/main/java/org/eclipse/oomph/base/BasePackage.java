// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.base;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.oomph.base.impl.ModelPackageImpl;

public interface BasePackage extends EPackage {
	String eNS_URI = "http://www.eclipse.org/oomph/base/1.0";

	BasePackage eINSTANCE = ModelPackageImpl.get(eNS_URI);

	EClass getModelElement();
}
