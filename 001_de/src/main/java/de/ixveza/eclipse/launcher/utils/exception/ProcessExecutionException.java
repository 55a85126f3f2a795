package de.ixveza.eclipse.launcher.utils.exception;

/**
 * An {@link Exception} which occurred during the execution of an external process.
 */
public class ProcessExecutionException extends Exception {
	private static final long serialVersionUID = 1L;

	private Process process;
	/**
	 * Integer.MIN_VALUE marks that no exit code was given; the constructor taking only a message
	 * and cause leaves it at this value.
	 */
	private int exitCode = Integer.MIN_VALUE;


	/**
	 * Creates an {@link ProcessExecutionException}.
	 * 
	 * @param process the process
	 * @param exitCode the exit code
	 * @param message the message
	 */
	public ProcessExecutionException(Process process, int exitCode, String message) {
		super(message);
		this.process = process;
		this.exitCode = exitCode;
	}

	/**
	 * Creates an {@link ProcessExecutionException}.
	 *
	 * @param process the process
	 * @param message the message
	 * @param cause the cause
	 */
	public ProcessExecutionException(Process process, String message, Throwable cause) {
		super(message, cause);
		this.process = process;
	}

	/**
	 * Creates an {@link ProcessExecutionException}.
	 * 
	 * @param process the process
	 * @param exitCode the exit code
	 * @param message the message
	 * @param cause the cause
	 */
	public ProcessExecutionException(Process process, int exitCode, String message, Throwable cause) {
		super(message, cause);
		this.process = process;
		this.exitCode = exitCode;
	}

	/**
	 * Returns Integer.MIN_VALUE when the exception was created without an exit code.
	 */
	public int getExitCode() {
		return exitCode;
	}

	public Process getProcess() {
		return process;
	}
}
