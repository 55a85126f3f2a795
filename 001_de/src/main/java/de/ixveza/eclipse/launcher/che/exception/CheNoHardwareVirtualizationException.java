package de.ixveza.eclipse.launcher.che.exception;

/**
 * An exception that indicates that hardware virtualization is not available on
 * this machine
 * 
 */
public class CheNoHardwareVirtualizationException extends CheVagrantException {

	/**
	 * Creates a new exception to indicate a vagrant failure because hardware
	 * virtualization is not available
	 * 
	 * @param message
	 *            the message to show
	 * @param cause
	 *            the original cause of the error
	 */
	public CheNoHardwareVirtualizationException(String message, Throwable cause) {
		// This is a subclass of CheVagrantException, so it can carry a console log and log files,
		// each settable once.
		super(message, cause);
	}

	/**
	 * Creates a new exception to indicate a vagrant failure because hardware
	 * virtualization is not available
	 * 
	 * @param message
	 *            the message to show
	 */
	public CheNoHardwareVirtualizationException(String message) {
		// The cause is left null.
		super(message);
	}

}
