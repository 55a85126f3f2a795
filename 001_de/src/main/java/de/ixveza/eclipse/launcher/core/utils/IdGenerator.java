/*
 * Builds identifier strings that can be used as HTML ids, because htmlId turns every character
 * other than letters, digits, '-' and '_' into '-'. One helper makes an id from a file name plus
 * the current time. The other makes a profile id from an installation and a workspace: it joins
 * their names with a hex hash of their normalized locations, so installations or workspaces with
 * equal names at different places get different ids.
 */
package de.ixveza.eclipse.launcher.core.utils;

import de.ixveza.eclipse.launcher.model.LocalEclipseInstallation;
import de.ixveza.eclipse.launcher.model.LocalWorkspace;
import de.ixveza.eclipse.launcher.utils.Commons;

import java.io.File;
import java.nio.file.Path;
import java.text.MessageFormat;

public abstract class IdGenerator 
{
	private IdGenerator()
	{
		throw new UnsupportedOperationException();
	}
	
	public static String fromFileNameWithQualifier(File file)
	{
		String name = file.getName();
		// The file name must contain a dot, and the extension is dropped; without a dot
		// lastIndexOf returns -1 and substring throws StringIndexOutOfBoundsException.
		name = name.substring(0, name.lastIndexOf("."));
		// The millisecond suffix makes calls for the same file give different ids, as long as they
		// happen in different milliseconds.
		name = name + "-" + System.currentTimeMillis();
		return htmlId(name);
	}
	
	public static String htmlId(String id) 
	{
		// Every other character becomes '-', e.g. "de.ixveza.basic" gives "de-ixveza-basic".
		return id.replaceAll("[^-a-zA-Z0-9_]", "-");
	}

	public static String getLocalProfileId(LocalEclipseInstallation eclipseInstallation, LocalWorkspace workspace) 
	{
		String eclipsePathDescriptor;
		String installationName;
		
		// Location and executable must both be set; otherwise a fixed placeholder descriptor and
		// the name "null" are used.
		if (eclipseInstallation != null && eclipseInstallation.getLocation() != null && eclipseInstallation.getExecutable() != null) 
		{
			File eclipseLocation = Commons.normalize(eclipseInstallation.getLocationFile());
			File eclipseExecutable = Commons.normalize(eclipseInstallation.getExecutable());
			// The executable is stored relative to the installation, so the descriptor looks like
			// "/opt/eclipse|eclipse".
			Path executablePath = eclipseLocation.toPath().relativize(eclipseExecutable.toPath());
			eclipsePathDescriptor = eclipseLocation.getAbsolutePath() + "|" + executablePath.toString();
			installationName = eclipseInstallation.getName();
		} 
		else 
		{
			eclipsePathDescriptor = "<?no installation?>";
			installationName = "null";
		}
		
		String workspacePathDescriptor;
		String workspaceName;
		if (workspace != null && workspace.getPath() != null) 
		{
			workspacePathDescriptor = Commons.normalize(workspace.getPath()).getAbsolutePath();
			workspaceName = workspace.getName();
		} 
		else 
		{
			workspacePathDescriptor = "<?no workspace?>";
			workspaceName = "null";
		}
		
		String profileLocations = eclipsePathDescriptor + "|" + workspacePathDescriptor;
		// The String hash is at most 8 hex digits, so two different location pairs can still share
		// a hash.
		String locationHash = Integer.toHexString(profileLocations.hashCode());
		// For example, installation "My IDE" and workspace "ws" give "local-My IDE-ws-<hash>",
		// which htmlId turns into "local-My-IDE-ws-<hash>".
		return htmlId(MessageFormat.format("local-{0}-{1}-{2}", installationName, workspaceName, locationHash));
	}
}
