package de.ixveza.eclipse.launcher.che.exception;

import de.ixveza.eclipse.launcher.che.install.CheDependency;

/**
 * An exception to use in the case that a dependency cannot be installed/updated
 * (full corruption of the dependency)
 * 
 */
public class CheBrokenDependencyException extends CheDependencyInstallationException {
	/**
	 * Version UID to keep Java Serialization happy
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The dependency that is broken
	 */
	private final CheDependency dependency;

	/**
	 * Creates a new exception to use if a dependency is broken
	 * 
	 * @param message    the error message to use
	 * @param dependency the dependency that is broken
	 */
	public CheBrokenDependencyException(String message, CheDependency dependency) {
		// The cause is left null. The dependency is stored as given and is not checked for null.
		this(message, dependency, null);
	}

	/**
	 * Creates a new exception to use if a dependency is broken
	 * 
	 * @param message    the error message to use
	 * @param dependency the dependency that is broken
	 * @param cause      the original cause
	 */
	public CheBrokenDependencyException(String message, CheDependency dependency, Throwable cause) {
		super(message, cause);
		// The dependency is stored without a check, so getDependency may return null.
		this.dependency = dependency;
	}

	/**
	 * Returns the dependency that is broken
	 * 
	 * @return the broken dependency
	 */
	public CheDependency getDependency() {
		// This returns whatever dependency was passed in, possibly null.
		return dependency;
	}

}
