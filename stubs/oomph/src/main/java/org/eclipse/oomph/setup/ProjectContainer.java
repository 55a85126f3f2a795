// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.setup;

import static org.eclipse.oomph.base.impl.ModelPackageImpl.get;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

public interface ProjectContainer extends Scope {
	default EList<Project> getProjects() {
		return get(this, "projects");
	}

	/**
	 * The catalog this container is, or is nested in.
	 */
	default ProjectCatalog getProjectCatalog() {
		EObject eObject = this;
		while (eObject != null && !(eObject instanceof ProjectCatalog)) {
			eObject = eObject.eContainer();
		}

		return (ProjectCatalog)eObject;
	}

	default ProjectContainer getProjectContainer() {
		EObject container = eContainer();
		return container instanceof ProjectContainer ? (ProjectContainer)container : null;
	}
}
