package de.ixveza.eclipse.launcher.utils;

/**
 * Thrown when a discovery strategy fails as a whole; the cause holds the original error.
 */
public class DiscoveryException extends Exception {

	private static final long serialVersionUID = 1L;

	public DiscoveryException(Throwable cause) {
		super(cause);
	}
}
