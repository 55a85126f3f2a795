/*
 * Checked exception for failures in locating a Che dependency's executable, built from a message
 * with or without a cause; it adds nothing to its superclass.
 */
package de.ixveza.eclipse.launcher.che.install;

import de.ixveza.eclipse.launcher.che.exception.CheDependencyInstallationException;

public class LocateCheDependencyExecutableException extends CheDependencyInstallationException {

	private static final long serialVersionUID = 1L;

	public LocateCheDependencyExecutableException(String message, Throwable cause) {
		super(message, cause);
	}

	public LocateCheDependencyExecutableException(String message) {
		super(message);
	}

}
