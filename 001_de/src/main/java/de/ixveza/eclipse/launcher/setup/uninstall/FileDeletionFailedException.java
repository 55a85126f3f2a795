/*
 * Carries the single file or directory whose deletion failed, so ProfileUninstaller can name it in
 * its log and still return a warning status.
 */
package de.ixveza.eclipse.launcher.setup.uninstall;

import java.io.File;
import java.text.MessageFormat;

public class FileDeletionFailedException extends UninstallProfileException {

	private static final long serialVersionUID = 1L;

	private File deletionFailedFor;

	public FileDeletionFailedException(File deletionFailedFor) {
		// The doubled quotes make MessageFormat print literal single quotes around the path.
		super(MessageFormat.format("Could not delete file ''{0}'' during profile uninstall.", deletionFailedFor)); //$NON-NLS-1$
		this.deletionFailedFor = deletionFailedFor;
	}

	public File getDeletionFailedFor() {
		return deletionFailedFor;
	}
}
