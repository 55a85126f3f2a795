/*
 * Whitelist used for macOS app bundles: it replaces the base filter's names and extensions with
 * bundle-specific ones. The base accept() reads these overridden sets, and empty directories are
 * still accepted there.
 */
package de.ixveza.eclipse.launcher.setup.uninstall;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class OSXBundleProfileUninstallFilter extends ProfileUninstallFilter {

	@SuppressWarnings("nls")
	private static final Set<String> ACCEPTED_FILENAMES = new HashSet<>(Arrays.asList("_CodeSignature", "Contents", "CodeResources", "MacOS", "eclipse",
			".DS_Store", "Resources"));

	@SuppressWarnings("nls")
	private static final Set<String> ACCEPTED_FILEEXTENSIONS = new HashSet<>(Arrays.asList("icns", "ini", "plist"));

	@Override
	protected Set<String> acceptedFileExtensions() {
		return ACCEPTED_FILEEXTENSIONS;
	}

	@Override
	protected Set<String> acceptedFilenames() {
		return ACCEPTED_FILENAMES;
	}
}
