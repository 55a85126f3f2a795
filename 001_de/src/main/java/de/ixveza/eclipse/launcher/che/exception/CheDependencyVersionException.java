package de.ixveza.eclipse.launcher.che.exception;

/**
 * An exception that indicates that a required dependency was found in the
 * system &lt;PATH&gt;, but not in the required version
 * 
 */
public class CheDependencyVersionException extends CheDependencyInstallationException {
	/**
	 * Version UID to keep Java Serialization happy
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new exception to indicate that a dependency version is not
	 * compatible with the required one
	 * 
	 * @param message
	 *            the message to use
	 */
	public CheDependencyVersionException(String message) {
		// This is the base for version problems, so catching it also catches
		// CheDependencyVersionMismatchException.
		super(message);
	}

	/**
	 * Creates a new exception to indicate that a dependency version is not setup
	 * 
	 * @param message
	 *            the message to use
	 * @param cause
	 *            the original cause
	 */
	public CheDependencyVersionException(String message, Throwable cause) {
		// The original cause is kept for the stack trace.
		super(message, cause);
	}

}
