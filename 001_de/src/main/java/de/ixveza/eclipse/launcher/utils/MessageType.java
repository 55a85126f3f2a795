package de.ixveza.eclipse.launcher.utils;

import java.util.logging.Level;

/**
 * Each type pairs a log level, a display timeout in milliseconds (NO_TIMEOUT stays until
 * dismissed) and whether it blocks.
 */
public enum MessageType {

	VALIDATION_ERROR(java.util.logging.Level.SEVERE, MessageType.NO_TIMEOUT, true),
	ERROR(java.util.logging.Level.SEVERE, MessageType.NO_TIMEOUT, true), 
	INFO(java.util.logging.Level.INFO, 20000, false),
	VOLATILE_INFO(java.util.logging.Level.INFO, 15000, false),
	INTERNAL_ERROR(java.util.logging.Level.SEVERE, MessageType.NO_TIMEOUT, true),
	WARNING(java.util.logging.Level.WARNING, 60000, false),
	SUCCESS(java.util.logging.Level.INFO, 30000, false),
	BACKGROUND(java.util.logging.Level.FINE, 20000, false),
	NOTIFICATION_INFO(java.util.logging.Level.INFO, MessageType.NO_TIMEOUT, false),
	
	NOTIFICATION_SUCCESS(java.util.logging.Level.INFO, MessageType.NO_TIMEOUT, false),
	
	NOTIFICATION_FEEDBACK_SUCCESS(java.util.logging.Level.INFO, 30000, false),
	
	BACKGROUND_DIALOG(java.util.logging.Level.FINE, MessageType.NO_TIMEOUT, false),
	
	ACCOUNT_DISABLED(java.util.logging.Level.WARNING, MessageType.NO_TIMEOUT, true);

	public static final int DEFAULT_TIMEOUT = 0;
	
	public static final int NO_TIMEOUT = -1;

	private final Level logLevel;

	private final int timeout;

	private final boolean blocking;

	private MessageType(Level logLevel, int timeout, boolean blocking) {
		this.logLevel = logLevel;
		this.timeout = timeout;
		this.blocking = blocking;
	}

	/**
	 * Matching ignores case, so "Volatile-Info" finds VOLATILE_INFO. An unknown or null class
	 * returns null.
	 */
	public static MessageType find(String cls) {
		for (MessageType messageType : values()) {
			if (messageType.toCssClass().equalsIgnoreCase(cls)) {
				return messageType;
			}
		}
		return null;
	}

	public String toCssClass() {
		// ACCOUNT_DISABLED gives "account-disabled".
		return name().toLowerCase().replace("_", "-");
	}

	/**
	 * @return the log level that represents this {@link MessageType}.
	 */
	public Level getLogLevel() {
		return logLevel;
	}

	/**
	 * @return timeout in milliseconds of this {@link MessageType}, {@link #NO_TIMEOUT} for
	 *         none.
	 */
	public int getTimeout() {
		return timeout;
	}

	/**
	 * @return true if this message type is blocking.
	 */
	public boolean isBlocking() {
		return blocking;
	}

}
