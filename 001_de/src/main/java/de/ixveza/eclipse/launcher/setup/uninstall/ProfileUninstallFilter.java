package de.ixveza.eclipse.launcher.setup.uninstall;

import de.ixveza.eclipse.launcher.utils.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Applied only to entries directly inside the location. Once a directory is accepted, everything
 * below it is deleted without further filtering.
 */
public class ProfileUninstallFilter implements FileFilter {

	@SuppressWarnings("nls")
	private static final Set<String> ACCEPTED_FILENAMES = new HashSet<>(Arrays.asList("META-INF", "artifacts.xml", "configuration", "dropins", "features", "p2",
			"plugins", "readme", ".eclipseproduct", ".eclipseextension"));

	@SuppressWarnings("nls")
	private static final Set<String> ACCEPTED_FILEEXTENSIONS = new HashSet<>(Arrays.asList("exe", "ini", "html", "txt"));

	/**
	 * A very, very careful uninstall. Marked files get deleted, all other files
	 * will remain in the eclipse location on the hard drive.
	 *
	 * @param pathname
	 *            the path to delete - will be checked against whitelist of
	 *            filenames/ extensions.
	 * @return true if the file is a known eclipse file or an empty directory
	 */
	@Override
	public boolean accept(File pathname) {

		if (acceptedFilenames().contains(pathname.getName())) {
			return true;
		}

		// Without a dot, lastIndexOf gives -1, so the whole name is treated as the extension
		// ("readme" gives "readme"). With several dots, only the last part counts ("a.tar.gz"
		// gives "gz").
		int extensionIndex = pathname.getName().lastIndexOf('.');
		String extension = pathname.getName().substring(extensionIndex + 1);

		// happy case - in the white list
		if (acceptedFileExtensions().contains(extension)) {
			return true;
		}

		return FileUtils.isEmptyDirectory(pathname);
	}

	/**
	 * Subclasses override these two methods to supply their own whitelists.
	 */
	protected Set<String> acceptedFilenames() {
		return ACCEPTED_FILENAMES;
	}

	protected Set<String> acceptedFileExtensions() {
		return ACCEPTED_FILEEXTENSIONS;
	}

}
