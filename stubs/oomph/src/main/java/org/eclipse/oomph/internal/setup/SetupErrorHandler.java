// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.internal.setup;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.oomph.setup.SetupTask;
import org.eclipse.oomph.setup.SetupTaskContext;

/**
 * Told about each task that fails; the performer then ends the run.
 */
public interface SetupErrorHandler {
	ErrorStatus handleError(SetupTaskContext context, SetupTask setupTask, Object taskDetail, Throwable error) throws CoreException;

	enum ErrorStatus {
		FAIL
	}
}
