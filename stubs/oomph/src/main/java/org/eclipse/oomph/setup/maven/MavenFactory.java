// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.setup.maven;

import org.eclipse.emf.ecore.EFactory;
import org.eclipse.oomph.base.impl.ModelPackageImpl;

public interface MavenFactory extends EFactory {
	MavenFactory eINSTANCE = (MavenFactory)ModelPackageImpl.get("http://www.eclipse.org/oomph/setup/maven/1.0").getEFactoryInstance();

	MavenImportTask createMavenImportTask();
}
