package de.ixveza.platform.analytics.impl;

/**
 * Thrown by a usage sender when events could not be delivered.
 */
public class UsageSynchronizationFailureException extends Exception {

	private static final long serialVersionUID = 1L;

	public UsageSynchronizationFailureException(String message) {
		super(message);
	}

	public UsageSynchronizationFailureException(String message, Throwable cause) {
		super(message, cause);
	}

}
