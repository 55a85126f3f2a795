package de.ixveza.eclipse.launcher.utils;

/**
 * Checked exception that carries a MessageType alongside its message.
 */
public class ValidationException extends Exception {

	private static final long serialVersionUID = 1L;
	
	private final MessageType type;
	
	public ValidationException(MessageType type, String message) {
		super(message);
		this.type = type;		
	}
	
	public MessageType getType() {
		return this.type;
	}
}
