// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.setup.mylyn;

import org.eclipse.emf.ecore.EFactory;
import org.eclipse.oomph.base.impl.ModelPackageImpl;

public interface MylynFactory extends EFactory {
	MylynFactory eINSTANCE = (MylynFactory)ModelPackageImpl.get("http://www.eclipse.org/oomph/setup/mylyn/1.0").getEFactoryInstance();

	MylynQueriesTask createMylynQueriesTask();

	Query createQuery();

	MylynBuildsTask createMylynBuildsTask();

	BuildPlan createBuildPlan();
}
