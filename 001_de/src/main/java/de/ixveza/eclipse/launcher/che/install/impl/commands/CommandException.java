/*
 * An IOException for an external command that finished unsuccessfully, keeping the exit code and
 * optional error text next to a message built from both.
 */
package de.ixveza.eclipse.launcher.che.install.impl.commands;

import java.io.IOException;

public class CommandException extends IOException {
	private static final long serialVersionUID = 1L;
	
	private int exitCode;
	
	private String error;
	
	public CommandException(String command, int exitCode) {
		this(command, exitCode, null);
	}

	public CommandException(String command, int exitCode, String error) {
		// A null error appears as the text null after STDERR in the message.
		super(String.format("%s failed with exit code %s\nSTDERR: %s", command, exitCode, error));
		this.exitCode = exitCode;
		this.error = error;
	}

	public int getExitCode() {
		return exitCode;
	}
	
	public String getError() {
		return error;
	}
}
