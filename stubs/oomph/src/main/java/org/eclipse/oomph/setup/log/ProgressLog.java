// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.setup.log;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.oomph.setup.SetupTask;

/**
 * Where a setup run reports its lines.
 */
public interface ProgressLog {
	void log(String line, boolean filter, Severity severity);

	default void log(String line) {
		log(line, true, Severity.INFO);
	}

	default void log(IStatus status) {
		log(status.getMessage(), false, Severity.fromStatus(status));
		if (status.getException() != null) {
			log(status.getException());
		}
	}

	default void log(Throwable t) {
		StringWriter writer = new StringWriter();
		t.printStackTrace(new PrintWriter(writer));
		log(writer.toString(), false, Severity.ERROR);
	}

	/**
	 * Called before each task is performed.
	 */
	void task(SetupTask setupTask);

	boolean isCanceled();

	enum Severity {
		OK, INFO, WARNING, ERROR;

		public static Severity fromStatus(IStatus status) {
			switch (status.getSeverity()) {
				case IStatus.ERROR:
					return ERROR;
				case IStatus.WARNING:
					return WARNING;
				case IStatus.INFO:
					return INFO;
				default:
					return OK;
			}
		}
	}
}
