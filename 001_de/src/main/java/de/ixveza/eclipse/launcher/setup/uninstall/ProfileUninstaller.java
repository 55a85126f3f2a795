/*
 * Removes a profile's local Eclipse installation conservatively and reports the outcome as a
 * Status. uninstall() checks that the location is real, then calls
 * deleteLocationAndEverythingBelow and cleanupParentsHierarchy, both of which subclasses override.
 * The first failed deletion aborts the run and becomes a WARNING. Only whitelisted top-level
 * entries are deleted, and directories holding a .metadata folder are kept.
 * createOSDependentUninstaller picks the macOS subclass.
 */
package de.ixveza.eclipse.launcher.setup.uninstall;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.Messages;
import de.ixveza.eclipse.launcher.core.utils.OSUtils;
import de.ixveza.eclipse.launcher.model.LocalEclipseInstallation;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.utils.Status;

import java.io.File;
import java.io.FileFilter;
import java.util.logging.Level;

public class ProfileUninstaller {

	private static final FileFilter UNINSTALL_FILTER = new ProfileUninstallFilter();

	private Launcher launcher;
	private Profile profile;

	public ProfileUninstaller(Launcher launcher, Profile profile) {
		this.launcher = launcher;
		this.profile = profile;
	}

	public Status uninstall() {
		LocalEclipseInstallation installation = profile.getLocalEclipseInstallation();
		// Nothing installed counts as a successful uninstall.
		if (installation == null) {
			return Status.OK_STATUS;
		}
		File location = installation.getLocationFile();

		if (location == null || !location.exists()) {
			return Status.OK_STATUS;
		}

		@SuppressWarnings("nls")
		File configurationFolder = new File(location, "configuration");
		// An existing configuration folder and an absolute path are required before anything is
		// deleted; otherwise an ERROR is returned and no files are touched.
		if (!configurationFolder.exists() || !location.isAbsolute()) {
			launcher
					.log(Level.SEVERE,
							"Could not find configuration folder in eclipse installation at {0} or path is not absolute. Aborting.",
							installation.getLocation());
			return new Status(Status.Severity.ERROR, Messages.getString("Setup.UninstallAbortedNotSure"),
					installation.getLocation());
		}

		try {
			deleteLocationAndEverythingBelow(location);

			// Parent cleanup runs only after the location was deleted without an exception.
			cleanupParentsHierarchy(installation, location);
		} catch (FileDeletionFailedException e) {
			return logFailedFileDeletion(location, e.getDeletionFailedFor());
		}

		return new Status(Status.Severity.OK, Messages.getString("Setup.MessageUninstallSuccess"));
	}

	protected void deleteLocationAndEverythingBelow(File location) throws FileDeletionFailedException {
		deleteRecursiveButNotWorkspace(location, UNINSTALL_FILTER);
	}

	private Status logFailedFileDeletion(File installLocation, File failedToDelete) {
		launcher
				.log(Level.SEVERE,
						"Failed to delete eclipse installation at {0} - was not able to delete file {1} - there are files left.",
						installLocation, failedToDelete);
		// The log names the exact file, while the status shows only the absolute install path.
		return new Status(Status.Severity.WARNING, Messages.getString("Setup.UninstallFailed"), installLocation.getAbsolutePath());
	}

	protected void cleanupParentsHierarchy(LocalEclipseInstallation installation, File eclipseLocation)
			throws FileDeletionFailedException {
		File parent = eclipseLocation.getParentFile();
		String[] parentContents = parent == null ? null : parent.list();
		// list() gives null for a non-directory or an I/O error. Only an empty directory one level
		// up is removed, and only when canUninstallParentDir allows it for the launcher's eclipse
		// base.
		if (parentContents != null && parentContents.length == 0 && parent.isDirectory()) {
			// the parent folder is empty now; remove it too if the
			// installation allows it
			if (installation.canUninstallParentDir(launcher.getEclipseBase())) {
				boolean isParentDeleted = parent.delete();
				if (!isParentDeleted) {
					throw new FileDeletionFailedException(parent);
				}
			}
		}
	}

	protected void deleteRecursiveButNotWorkspace(final File file, FileFilter filter)
			throws FileDeletionFailedException {
		if (file.isDirectory()) {
			// keep workspaces, they may contain something *important*
			@SuppressWarnings("nls")
			File workspaceMarker = new File(file, ".metadata");
			// Returning skips the delete below, so a kept workspace leaves its parent non-empty
			// and the parent's delete fails.
			if (workspaceMarker.isDirectory()) {
				launcher.log(Level.INFO, "Keeping {0} - it's a workspace.", file.getAbsolutePath());
				return;
			}

			// The filter applies only to direct children. Accepted children recurse with a null
			// filter, so everything beneath them is deleted except nested workspaces. A rejected
			// child keeps this directory non-empty: for example, one unknown file in the location
			// makes uninstall() return WARNING.
			for (File contained : file.listFiles()) {
				if (filter != null && !filter.accept(contained)) {
					launcher.log(Level.INFO, "Keeping {0} - it's unknown.", contained.getAbsolutePath());
				} else {
					// from now on, we accept anything
					// which is in an accepted folder.
					deleteRecursiveButNotWorkspace(contained, null);
				}
			}
		}

		// The first failure throws, so any siblings not yet processed stay on disk.
		if (!file.delete()) {
			launcher.log(Level.INFO, "Failed to delete {0} - aborting.", file.getAbsolutePath());
			throw new FileDeletionFailedException(file);
		}
	}

	public static ProfileUninstaller createOSDependentUninstaller(Launcher launcher, Profile profile) {

		if (OSUtils.get().IS_OS_MAC_OSX) {
			return new OSXProfileUninstaller(launcher, profile);
		}

		return new ProfileUninstaller(launcher, profile);
	}

}
