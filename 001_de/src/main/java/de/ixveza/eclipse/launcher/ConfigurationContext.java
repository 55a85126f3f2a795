/*
 * Exposes debug and demo flags plus the roaming, local-data and workspace-base directories.
 */
package de.ixveza.eclipse.launcher;

import java.io.File;

public interface ConfigurationContext {

	public boolean isDebug();
	public boolean isDemo();
	
	File getRoamingDataDirectory();
	
	File getLocalDataDirectory();

	File getWorkspaceBase();
	
}
