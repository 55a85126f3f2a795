// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.predicates;

import org.eclipse.emf.ecore.EFactory;
import org.eclipse.oomph.base.impl.ModelPackageImpl;

public interface PredicatesFactory extends EFactory {
	PredicatesFactory eINSTANCE = (PredicatesFactory)ModelPackageImpl.get("http://www.eclipse.org/oomph/predicates/1.0").getEFactoryInstance();

	NamePredicate createNamePredicate();

	LocationPredicate createLocationPredicate();
}
