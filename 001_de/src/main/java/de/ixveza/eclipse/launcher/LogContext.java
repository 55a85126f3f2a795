package de.ixveza.eclipse.launcher;

import java.util.logging.Level;

public interface LogContext {

	/**
	 * Single logging entry point; the arguments may be empty.
	 */
	void log(Level level, String message, Object...arguments);
}
