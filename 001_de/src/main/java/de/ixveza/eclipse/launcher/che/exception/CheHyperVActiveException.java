package de.ixveza.eclipse.launcher.che.exception;

/**
 * An exception that indicates that "Hyper-V" is active on the host and this is
 * not supported
 *
 */
public class CheHyperVActiveException extends CheNoHardwareVirtualizationException {

	/**
	 * Creates a new exception to indicate that "Hyper-V" is active on the host and
	 * this is not supported
	 * 
	 * @param message
	 *            the message to use for this exception
	 * @param cause
	 *            the original cause
	 */
	public CheHyperVActiveException(String message, Throwable cause) {
		// This is a subclass of CheNoHardwareVirtualizationException, so handlers for missing
		// virtualization also catch the Hyper-V case.
		super(message, cause);
	}

	/**
	 * Creates a new exception to indicate that "Hyper-V" is active on the host and
	 * this is not supported
	 * 
	 * @param message
	 *            the message to use for this exception
	 */
	public CheHyperVActiveException(String message) {
		// The cause is left null.
		super(message);
	}

}
