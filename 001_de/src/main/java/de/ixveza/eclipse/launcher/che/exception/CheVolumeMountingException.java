package de.ixveza.eclipse.launcher.che.exception;

import java.io.File;
import java.text.MessageFormat;

/**
 * An exception that is thrown when the CHE Plugin configuration failed for the host path or guest path not finding the expected path locations
 * 
 */
public class CheVolumeMountingException extends CheRuntimeException {

	/**
	 * This is kept for callers, apart from the message built out of it.
	 */
	private final File hostPath;
	private final String guestPath;

	/**
	 * Creates a new exception for indicating errors in the Che Plugin
	 * configuration regarding a volume/path
	 * 
	 */
	public CheVolumeMountingException(File hostPath, String guestPath) {
		// hostPath must not be null, because its absolute path is built into the message before
		// the fields are set. For example: "Host path /home/u/ws is not available in the VM at the
		// expected path /projects".
		super(MessageFormat.format("Host path {0} is not available in the VM at the expected path {1}", hostPath.getAbsolutePath(),
				guestPath));
		this.hostPath = hostPath;
		this.guestPath = guestPath;
	}

	/**
	 * Returns the added host path
	 * 
	 * @return the added host path
	 */
	public File getHostPath() {
		return hostPath;
	}

	/**
	 * Returns the guest path that was used for mounting the path to the VM
	 * 
	 * @return the guest path that was used for mounting the path to the VM
	 */
	public String getGuestPath() {
		// This is the guest path as passed in, unchanged.
		return guestPath;
	}

}
