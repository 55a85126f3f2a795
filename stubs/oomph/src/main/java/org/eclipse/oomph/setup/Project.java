// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.setup;

import static org.eclipse.oomph.base.impl.ModelPackageImpl.get;

import org.eclipse.emf.common.util.EList;

public interface Project extends ProjectContainer {
	default EList<Stream> getStreams() {
		return get(this, "streams");
	}

	default Project getParentProject() {
		return eContainer() instanceof Project ? (Project)eContainer() : null;
	}
}
