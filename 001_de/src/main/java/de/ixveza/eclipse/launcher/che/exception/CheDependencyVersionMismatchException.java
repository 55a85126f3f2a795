package de.ixveza.eclipse.launcher.che.exception;

import de.ixveza.eclipse.launcher.che.install.CheDependency;

/**
 * An exception to indicate that a required dependency was found in the system
 * &lt;PATH&gt;, but with the wrong version
 * 
 */
public class CheDependencyVersionMismatchException extends CheDependencyVersionException {
	/**
	 * Version UID to keep Java Serialization happy
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * The dependency that was not installed correctly
	 */
	private final CheDependency dependency;

	/**
	 * Creates a new exception to indicate that the currently installed dependency
	 * has the wrong version
	 *
	 * @param message
	 *            the message to use
	 * @param dependency the dependency that has the wrong version
	 */
	public CheDependencyVersionMismatchException(String message, CheDependency dependency) {
		// The dependency is stored without a null check.
		super(message);
		this.dependency = dependency;
	}

	/**
	 * Creates a new exception to indicate that the currently installed dependency
	 * has the wrong version
	 * 
	 * @param message    the message to use
	 * @param dependency the dependency that has the wrong version
	 * @param cause      the original cause
	 */
	public CheDependencyVersionMismatchException(String message, CheDependency dependency, Throwable cause) {
		super(message, cause);
		// The dependency is stored as given, so getDependency may return null.
		this.dependency = dependency;
	}

	/**
	 * Returns the dependency that was not installed correctly
	 * 
	 * @return the dependency
	 */
	public CheDependency getDependency() {
		// This returns the dependency passed in, possibly null.
		return dependency;
	}


}
