package de.ixveza.eclipse.launcher.utils;

import de.ixveza.eclipse.launcher.Launcher;

/**
 * Checked exception that carries a Launcher.MessageType alongside its message.
 */
public class ValidationException extends Exception {

	private static final long serialVersionUID = 1L;
	
	private final Launcher.MessageType type;
	
	public ValidationException(Launcher.MessageType type, String message) {
		super(message);
		this.type = type;		
	}
	
	public Launcher.MessageType getType() {
		return this.type;
	}
}
