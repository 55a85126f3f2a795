// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.setup.projects;

import static org.eclipse.oomph.base.impl.ModelPackageImpl.get;

import org.eclipse.emf.common.util.EList;
import org.eclipse.oomph.resources.SourceLocator;
import org.eclipse.oomph.setup.SetupTask;

public interface ProjectsImportTask extends SetupTask {
	default EList<SourceLocator> getSourceLocators() {
		return get(this, "sourceLocators");
	}
}
