/*
 * Checked exception carrying a message and, through the two-argument constructor, a cause.
 */
package de.ixveza.eclipse.launcher.setup;

public class EclipseClientSetupException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public EclipseClientSetupException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public EclipseClientSetupException(String message) {
		super(message);
	}
}
