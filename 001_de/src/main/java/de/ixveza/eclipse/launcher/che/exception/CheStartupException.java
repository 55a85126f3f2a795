package de.ixveza.eclipse.launcher.che.exception;

/**
 * An exception that indicates that a the Che startup failed.
 * 
 */
public class CheStartupException extends CheRuntimeException {

	/**
	 * Creates a new exception for indicating errors while starting up the the Che
	 * environment/infrastructure
	 * 
	 * @param message the message to display
	 */
	public CheStartupException(String message) {
		// This is unchecked, as a subclass of CheRuntimeException.
		super(message);
	}

	/**
	 * Creates a new exception for indicating errors while starting up the the Che
	 * environment/infrastructure
	 * 
	 * @param message the message to display
	 * @param cause   the original cause of the error
	 */
	public CheStartupException(String message, Throwable cause) {
		// The original cause is kept for the stack trace.
		super(message, cause);
	}

}
