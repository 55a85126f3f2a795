// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.predicates;

import org.eclipse.oomph.base.ModelElement;

public interface Predicate extends ModelElement {
}
