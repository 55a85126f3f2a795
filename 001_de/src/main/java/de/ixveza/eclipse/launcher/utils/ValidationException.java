package de.ixveza.eclipse.launcher.utils;

/**
 * Checked exception that carries a MessageType alongside its message.
 */
public class ValidationException extends Exception {

	private static final long serialVersionUID = 1L;
	
	private final MessageType type;
	
	/** The validation rule that was violated, or null. */
	private final Object rule;
	
	public ValidationException(MessageType type, String message) {
		this(type, message, null);
	}
	
	public ValidationException(MessageType type, String message, Object rule) {
		super(message);
		this.type = type;		
		this.rule = rule;
	}
	
	public Object getRule() {
		return rule;
	}
	
	public MessageType getType() {
		return this.type;
	}
}
