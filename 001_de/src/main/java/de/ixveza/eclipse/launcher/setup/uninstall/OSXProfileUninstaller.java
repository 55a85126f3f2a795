/*
 * Deletes Eclipse installations on macOS, where Eclipse may sit inside a .app bundle or contain an
 * embedded Eclipse.app. Before the base deletion, a location outside any bundle has its embedded
 * Eclipse.app and "eclipse" alias removed. After deletion, parent cleanup may delete the enclosing
 * bundle. It then removes a .DS_Store next to the remaining folder and lets the base class delete
 * that folder's parent if it is empty. Bundle detection walks up at most five existing ancestors,
 * looking for a name ending in ".app".
 */
package de.ixveza.eclipse.launcher.setup.uninstall;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.model.LocalEclipseInstallation;
import de.ixveza.eclipse.launcher.model.Profile;

import java.io.File;
import java.io.FileFilter;
import java.nio.file.Files;

public class OSXProfileUninstaller extends ProfileUninstaller {

	private static final FileFilter APP_BUNDLE_UNINSTALL_FILTER = new OSXBundleProfileUninstallFilter();

	public OSXProfileUninstaller(Launcher launcher, Profile profile) {
		super(launcher, profile);
	}

	@Override
	protected void cleanupParentsHierarchy(LocalEclipseInstallation installation, File eclipseLocation)
			throws FileDeletionFailedException {
		File continueCleanupParentsFrom = eclipseLocation;
		// Inside a bundle, cleanup continues from the bundle folder, so the parent checked for
		// emptiness is the folder holding the .app.
		if (locationInsideAppBundle(eclipseLocation)) {
			continueCleanupParentsFrom = removeParentalAppBundle(eclipseLocation);
		}

		// .DS_Store is removed first so that the parent can count as empty in the base cleanup;
		// the result of its delete is ignored.
		removeUIFragmentFileFromParent(continueCleanupParentsFrom);
		super.cleanupParentsHierarchy(installation, continueCleanupParentsFrom);
	}

	private void removeUIFragmentFileFromParent(File continueCleanupParentsFrom) {
		if (continueCleanupParentsFrom != null) {
			File parentFile = continueCleanupParentsFrom.getParentFile();
			@SuppressWarnings("nls")
			File uiLayoutFragment = new File(parentFile, ".DS_Store");
			if (uiLayoutFragment.exists()) {
				uiLayoutFragment.delete();
			}
		}
	}

	private File removeParentalAppBundle(File eclipseLocation) throws FileDeletionFailedException {
		// The eclipse location is expected to sit directly in the bundle's Contents folder.
		File contentsFolder = eclipseLocation.getParentFile(); // Contents
		File appBundleFolder = getParentAppBundle(eclipseLocation);

		// The bundle is removed only if Contents/Eclipse is gone. If files were kept there, the
		// bundle stays, but cleanup still continues from the bundle folder.
		if (eclipseFolderRemovedCompletely(contentsFolder)) {
			deleteRecursiveButNotWorkspace(appBundleFolder, APP_BUNDLE_UNINSTALL_FILTER);
		}
		return appBundleFolder;
	}

	@Override
	protected void deleteLocationAndEverythingBelow(File location) throws FileDeletionFailedException {
		if (!locationInsideAppBundle(location)) {
			// the location is not inside an app bundle: remove an embedded
			// Eclipse.app and the eclipse alias within the location
			eraseAppDirForEclipseLunaAndBelow(location);
		}

		super.deleteLocationAndEverythingBelow(location);
	}

	private boolean locationInsideAppBundle(File location) {
		return getParentAppBundle(location) != null;
	}

	private File getParentAppBundle(File insideAppBundle) {
		File parent = insideAppBundle.getParentFile();
		// Example: /Applications/X.app/Contents/Eclipse checks Contents (i=0) and then X.app
		// (i=1), which is returned. The search starts at the parent, so the location itself is
		// never matched.
		int maxParenFoldersToTest = 5; // assumption: app bundle is at max <x>/just
										// a bit of folders upstream of the
										// eclipseLocationFolder/<y>
		int i = 0;
		while (i < maxParenFoldersToTest && parent != null && parent.exists()) {
			if (parent.getName().endsWith(".app")) {
				return parent;
			}
			parent = parent.getParentFile();
			i++;
		}
		return null;
	}

	@SuppressWarnings("nls")
	private void eraseAppDirForEclipseLunaAndBelow(File location) throws FileDeletionFailedException {
		File embeddedEclipseApp = new File(location, "Eclipse.app");
		if (embeddedEclipseApp.exists()) {
			deleteRecursiveButNotWorkspace(embeddedEclipseApp, APP_BUNDLE_UNINSTALL_FILTER);
		}

		File eclipseAlias = new File(location, "eclipse");
		// Files.isSymbolicLink also catches a dangling alias, because exists() follows the link
		// and returns false for it.
		if (eclipseAlias.exists() || Files.isSymbolicLink(eclipseAlias.toPath())) {
			eclipseAlias.delete();
		}
	}

	@SuppressWarnings("nls")
	private boolean eclipseFolderRemovedCompletely(File contentsFolder) {
		File eclipseFolder = new File(contentsFolder, "Eclipse");
		// A missing path and a plain file both count as removed.
		return !eclipseFolder.isDirectory();
	}

}
