/*
 * Builds string identifiers: htmlId turns every character other than letters, digits, '-' and '_'
 * into '-', and getLocalProfileId joins installation name, workspace name and a hex hash of their
 * normalized locations, then passes the result through htmlId.
 */
package de.ixveza.eclipse.launcher.utils;

import de.ixveza.eclipse.launcher.model.LocalEclipseInstallation;
import de.ixveza.eclipse.launcher.model.LocalWorkspace;

import java.io.File;
import java.nio.file.Path;
import java.text.MessageFormat;

public abstract class IdGenerator {

	public static String htmlId(String id) {
		// The leading '-' in the class is a literal hyphen, so "a.b c" gives "a-b-c" while "x-y_1"
		// stays unchanged.
		return id.replaceAll("[^-a-zA-Z0-9_]", "-");
	}
	
	
	public static String getLocalProfileId(
			LocalEclipseInstallation eclipseInstallation,
			LocalWorkspace workspace) {
		File eclipseLocation = (eclipseInstallation == null
				|| eclipseInstallation.getLocation() == null)
				? null : Commons
						.normalize(new File(eclipseInstallation.getLocation()));
		File eclipseExecutable = (eclipseInstallation == null
				|| eclipseInstallation.getExecutable() == null)
				? null : Commons.normalize(eclipseInstallation.getExecutable());
		Path executablePath = (eclipseExecutable == null
				|| eclipseLocation == null) ? null
				: eclipseLocation.toPath()
						.relativize(eclipseExecutable.toPath());
		String executablePathDescriptor = executablePath == null
				? "<?no executable?>" : executablePath.toString();
		// Missing parts get fixed placeholder texts, so a profile without installation or
		// workspace still yields a stable location string to hash.
		String eclipsePathDescriptor = eclipseLocation == null
				? "<?no installation?>" : (eclipseLocation.getAbsolutePath()
						+ "|" + executablePathDescriptor);
		String workspacePathDescriptor = (workspace == null
				|| workspace.getPath() == null) ? "<?no workspace?>"
						: Commons.normalize(workspace.getPath())
								.getAbsolutePath();
		String profileLocations = eclipsePathDescriptor + "|"
				+ workspacePathDescriptor;
		// String.hashCode can be negative; toHexString then gives eight unsigned hex digits, e.g.
		// -1 becomes "ffffffff". Different locations may share a hash.
		String locationHash = Integer.toHexString(profileLocations.hashCode());
		// MessageFormat prints a null name as "null", giving e.g. "local-null-ws-1a2b".
		return IdGenerator.htmlId(MessageFormat.format("local-{0}-{1}-{2}",
				eclipseInstallation == null ? null : eclipseInstallation.getName(),
				workspace == null ? null : workspace.getName(),
				locationHash));
	}
	
}
