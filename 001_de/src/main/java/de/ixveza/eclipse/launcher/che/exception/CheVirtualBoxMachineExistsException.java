package de.ixveza.eclipse.launcher.che.exception;

/**
 * An exception that indicates that a VM with the same name already exists in
 * VirtualBox
 * 
 */
public class CheVirtualBoxMachineExistsException extends CheVagrantException {

	/**
	 * Version UID to keep Java Serialization happy
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new exception to indicate that the VM cannot be placed in
	 * VirtualBox because of a conflict with an existing VM
	 * 
	 * @param message
	 *            the message to display
	 * @param cause
	 *            the original cause of the conflict
	 */
	public CheVirtualBoxMachineExistsException(String message, Throwable cause) {
		// This is a sibling of CheVagrantMachineExistsException, not a subtype of it. A handler
		// for one does not catch the other.
		super(message, cause);
	}

	/**
	 * Creates a new exception to indicate that the VM cannot be placed in
	 * VirtualBox because of a conflict with an existing VM
	 * 
	 * @param message
	 *            the message to display
	 */
	public CheVirtualBoxMachineExistsException(String message) {
		// The cause is left null.
		super(message);
	}

}
