package de.ixveza.eclipse.launcher.che.exception;

import de.ixveza.eclipse.launcher.utils.StringUtils;

import java.text.MessageFormat;

/**
 * An exception that is thrown when the execution of a command to install
 * dependencies failed
 * 
 */
public class CheDependencyCommandException extends CheDependencyInstallationException {
	/**
	 * Version UID to keep Java Serialization happy
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The exit code of the failed command
	 */
	private final int exitCode;

	/**
	 * Creates a new exception to indicate that a command failed
	 * 
	 * @param command  the command that was executed
	 * @param exitCode the exit code of the command execution
	 */
	public CheDependencyCommandException(String command, int exitCode) {
		// The cast to String is needed because a bare null would match both the String and the
		// Throwable overloads and fail to compile.
		this(command, exitCode, (String) null);
	}

	/**
	 * Creates a new exception to indicate that a command failed
	 * 
	 * @param command  the command that was executed
	 * @param exitCode the exit code of the command execution
	 * @param cause    the original cause
	 */
	public CheDependencyCommandException(String command, int exitCode, Throwable cause) {
		// Passing no command output makes the message say "n/a".
		this(command, exitCode, null, cause);
	}

	/**
	 * Creates a new exception to indicate that a command failed
	 * 
	 * @param command       the command that was executed
	 * @param exitCode      the exit code of the command execution
	 * @param commandOutput the buffered output of the command
	 */
	public CheDependencyCommandException(String command, int exitCode, String commandOutput) {
		// The cause is left null.
		this(command, exitCode, commandOutput, null);
	}

	/**
	 * Creates a new exception to indicate that a command failed
	 * 
	 * @param command       the command that was executed
	 * @param exitCode      the exit code of the command execution
	 * @param commandOutput the buffered output of the command
	 * @param cause         the original cause
	 */
	public CheDependencyCommandException(String command, int exitCode, String commandOutput, Throwable cause) {
		// The message is built once, at construction time. Only the exit code is kept as a
		// separate field, so the command and output exist only inside the message text.
		super(buildError(command, exitCode, commandOutput), cause);
		this.exitCode = exitCode;
	}

	/**
	 * With command "vagrant up", exit code 1 and null output, this yields "Command 'vagrant up'
	 * failed with exit code: 1. Command output: n/a". The doubled quotes print as single quotes.
	 * Exit codes are locale-formatted, so 1234 may appear as "1,234".
	 */
	private static String buildError(String command, int exitCode, String commandOutput) {
		return MessageFormat.format("Command ''{0}'' failed with exit code: {1}. Command output: {2}", command,
				exitCode, !StringUtils.isNullOrEmpty(commandOutput) ? commandOutput : "n/a");
	}

	/**
	 * Returns the exit code of the failed command
	 * 
	 * @return the exit code
	 */
	public int getExitCode() {
		// This is the exit code as passed to the constructor, not parsed from the message.
		return exitCode;
	}
}
