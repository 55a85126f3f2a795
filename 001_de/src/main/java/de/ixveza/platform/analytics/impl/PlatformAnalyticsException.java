package de.ixveza.platform.analytics.impl;

/**
 * Thrown when platform analytics cannot be started.
 */
public class PlatformAnalyticsException extends Exception {

	private static final long serialVersionUID = 1L;

	public PlatformAnalyticsException(String message) {
		super(message);
	}

}
