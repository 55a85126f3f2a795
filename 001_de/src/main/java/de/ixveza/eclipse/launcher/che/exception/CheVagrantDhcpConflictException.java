package de.ixveza.eclipse.launcher.che.exception;

/**
 * An exception that indicates that during execution of vagrant a conflict with
 * the hosts network DHCP server configuration was found.
 * 
 */
public class CheVagrantDhcpConflictException extends CheVagrantException {

	/**
	 * Creates a new exception to indicate that there is a conflict with the
	 * network DHCP server configuration
	 *
	 * @param message
	 *            the message to display
	 * @param cause
	 *            the original cause
	 */
	public CheVagrantDhcpConflictException(String message, Throwable cause) {
		// This is a subclass of CheVagrantException, so a console log and log files can be
		// attached once each.
		super(message, cause);
	}

	/**
	 * Creates a new exception to indicate that there is a conflict with the
	 * network DHCP server configuration
	 * 
	 * @param message
	 *            the message to display
	 */
	public CheVagrantDhcpConflictException(String message) {
		// The cause is left null.
		super(message);
	}
}
