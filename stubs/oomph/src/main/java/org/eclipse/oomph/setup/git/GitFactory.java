// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.setup.git;

import org.eclipse.emf.ecore.EFactory;
import org.eclipse.oomph.base.impl.ModelPackageImpl;

public interface GitFactory extends EFactory {
	GitFactory eINSTANCE = (GitFactory)ModelPackageImpl.get("http://www.eclipse.org/oomph/setup/git/1.0").getEFactoryInstance();

	GitCloneTask createGitCloneTask();
}
