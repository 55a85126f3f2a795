// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.setup;

import static org.eclipse.oomph.base.impl.ModelPackageImpl.get;
import static org.eclipse.oomph.base.impl.ModelPackageImpl.set;

import org.eclipse.emf.ecore.EObject;

public interface Scope extends SetupTaskContainer {
	default String getName() {
		return get(this, "name");
	}

	default void setName(String value) {
		set(this, "name", value);
	}

	default String getLabel() {
		return get(this, "label");
	}

	default void setLabel(String value) {
		set(this, "label", value);
	}

	default String getDescription() {
		return get(this, "description");
	}

	default void setDescription(String value) {
		set(this, "description", value);
	}

	/**
	 * The scope that contains this one: a product's catalog, a version's product, a project's
	 * catalog or parent project, a stream's project; null for catalogs, installations, workspaces
	 * and users.
	 */
	default Scope getParentScope() {
		EObject container = eContainer();
		return container instanceof Scope ? (Scope)container : null;
	}
}
