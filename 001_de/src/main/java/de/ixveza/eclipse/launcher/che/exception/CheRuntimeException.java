package de.ixveza.eclipse.launcher.che.exception;

/**
 * Root of all unchecked exceptions that are thrown for errors regarding Che
 * 
 */
public class CheRuntimeException extends RuntimeException {

	/**
	 * Version UID to keep Java Serialization happy
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new exception for indicating errors regarding the Che
	 * environment/infrastructure
	 * 
	 * @param message
	 *            the message to display
	 */
	public CheRuntimeException(String message) {
		// This is unchecked, so none of its subclasses need to be declared in throws clauses.
		super(message);
	}

	/**
	 * Creates a new exception for indicating errors regarding the Che
	 * environment/infrastructure
	 * 
	 * @param message
	 *            the message to display
	 * @param cause
	 *            the original cause of the error
	 */
	public CheRuntimeException(String message, Throwable cause) {
		// The original cause is kept for the stack trace.
		super(message, cause);
	}
}
