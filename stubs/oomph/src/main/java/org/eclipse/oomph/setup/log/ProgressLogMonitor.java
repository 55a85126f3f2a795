// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.setup.log;

import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * A progress monitor that writes task and subtask names to a progress log and is cancelled
 * with it.
 */
public class ProgressLogMonitor extends NullProgressMonitor {
	private final ProgressLog log;

	public ProgressLogMonitor(ProgressLog log) {
		this.log = log;
	}

	@Override
	public void beginTask(String name, int totalWork) {
		subTask(name);
	}

	@Override
	public void subTask(String name) {
		if (name != null && name.length() != 0) {
			log.log(name);
		}
	}

	@Override
	public boolean isCanceled() {
		return super.isCanceled() || log.isCanceled();
	}
}
