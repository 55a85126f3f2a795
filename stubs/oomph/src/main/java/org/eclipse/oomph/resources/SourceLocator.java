// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.resources;

import static org.eclipse.oomph.base.impl.ModelPackageImpl.get;
import static org.eclipse.oomph.base.impl.ModelPackageImpl.set;

import org.eclipse.emf.common.util.EList;
import org.eclipse.oomph.predicates.Predicate;
import org.eclipse.oomph.base.ModelElement;

/**
 * Unlike Oomph's abstract accessors, these defaults pass feature names as compiler-unchecked
 * strings.
 */
public interface SourceLocator extends ModelElement {
	default String getRootFolder() {
		return get(this, "rootFolder");
	}

	default void setRootFolder(String value) {
		set(this, "rootFolder", value);
	}

	default EList<String> getExcludedPaths() {
		return get(this, "excludedPaths");
	}

	default EList<Predicate> getPredicates() {
		return get(this, "predicates");
	}

	default void setLocateNestedProjects(boolean value) {
		set(this, "locateNestedProjects", value);
	}
}
