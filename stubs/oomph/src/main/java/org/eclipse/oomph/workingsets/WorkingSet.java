// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.workingsets;

import static org.eclipse.oomph.base.impl.ModelPackageImpl.get;
import static org.eclipse.oomph.base.impl.ModelPackageImpl.set;

import org.eclipse.emf.common.util.EList;
import org.eclipse.oomph.predicates.Predicate;
import org.eclipse.oomph.base.ModelElement;

public interface WorkingSet extends ModelElement {
	default String getName() {
		return get(this, "name");
	}

	default void setName(String value) {
		set(this, "name", value);
	}

	default EList<Predicate> getPredicates() {
		return get(this, "predicates");
	}
}
