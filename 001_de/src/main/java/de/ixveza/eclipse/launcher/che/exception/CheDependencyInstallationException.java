package de.ixveza.eclipse.launcher.che.exception;

/**
 * A checked exception that indicates that the installation of a Che dependency
 * (like VirtualBox, Vagrant, Git, etc) failed.
 * 
 */
public class CheDependencyInstallationException extends Exception {

	/**
	 * Version UID to keep Java Serialization happy
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new exception to indicate that a dependency cannot be installed/updated
	 * 
	 * @param message
	 *            the error message
	 * @param cause
	 *            the cause
	 */
	public CheDependencyInstallationException(String message, Throwable cause) {
		// This is a checked exception, so callers must catch or declare it. Its subclasses share
		// that rule.
		super(message, cause);
	}

	/**
	 * Creates a new exception to indicate that a dependency cannot be installed/updated
	 * 
	 * @param message
	 *            the error message
	 */
	public CheDependencyInstallationException(String message) {
		// The cause is left null.
		super(message);
	}

}
