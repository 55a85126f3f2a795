package de.ixveza.eclipse.launcher;

import java.util.logging.Level;

public interface LogContext {

	/**
	 * Single logging entry point; the arguments may be empty.
	 */
	void log(Level level, String message, Object...arguments);

	/**
	 * Calls below the threshold are dropped. An implementation that filters its own calls keeps a
	 * default threshold and a per-thread override of it; the others log every level and don't
	 * support changing it.
	 */
	default Level getLoggingThreshold() {
		return getDefaultThreshold();
	}

	/**
	 * Overrides the threshold for the calling thread until restoreLoggingTreshold.
	 */
	default void setLoggingThreshold(Level threshold) {
		throw new UnsupportedOperationException();
	}

	default void restoreLoggingTreshold() {
	}

	default Level getDefaultThreshold() {
		return Level.ALL;
	}

	default void setDefaultThreshold(Level threshold) {
		throw new UnsupportedOperationException();
	}
}
