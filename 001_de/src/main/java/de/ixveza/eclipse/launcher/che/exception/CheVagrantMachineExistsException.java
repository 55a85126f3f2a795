package de.ixveza.eclipse.launcher.che.exception;

/**
 * An exception that indicates that a previously started VM is still running in
 * VirtualBox
 * 
 */
public class CheVagrantMachineExistsException extends CheVagrantException {

	/**
	 * Creates a new exception to indicate a vagrant failure due to a still existing
	 * previous VM
	 * 
	 * @param message
	 *            the message to show
	 * @param cause
	 *            the original cause of the error
	 */
	public CheVagrantMachineExistsException(String message, Throwable cause) {
		// This is a subclass of CheVagrantException, so a console log and log files can be
		// attached once each.
		super(message, cause);
	}

	/**
	 * Creates a new exception to indicate a vagrant failure due to a still existing
	 * previous VM
	 * 
	 * @param message
	 *            the message to show
	 */
	public CheVagrantMachineExistsException(String message) {
		// The cause is left null.
		super(message);
	}

}
