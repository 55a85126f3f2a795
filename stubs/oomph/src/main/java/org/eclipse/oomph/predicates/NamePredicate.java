// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.predicates;

import static org.eclipse.oomph.base.impl.ModelPackageImpl.set;

public interface NamePredicate extends Predicate {
	default void setPattern(String value) {
		set(this, "pattern", value);
	}
}
