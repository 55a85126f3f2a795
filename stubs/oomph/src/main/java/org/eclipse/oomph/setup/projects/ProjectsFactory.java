// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.setup.projects;

import org.eclipse.emf.ecore.EFactory;
import org.eclipse.oomph.base.impl.ModelPackageImpl;

public interface ProjectsFactory extends EFactory {
	ProjectsFactory eINSTANCE = (ProjectsFactory)ModelPackageImpl.get("http://www.eclipse.org/oomph/setup/projects/1.0").getEFactoryInstance();

	ProjectsImportTask createProjectsImportTask();
}
