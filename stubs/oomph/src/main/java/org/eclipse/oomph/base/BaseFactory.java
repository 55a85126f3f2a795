// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.base;

import org.eclipse.emf.ecore.EFactory;

public interface BaseFactory extends EFactory {
	BaseFactory eINSTANCE = (BaseFactory)BasePackage.eINSTANCE.getEFactoryInstance();

	Annotation createAnnotation();

	Annotation createAnnotation(String source);
}
