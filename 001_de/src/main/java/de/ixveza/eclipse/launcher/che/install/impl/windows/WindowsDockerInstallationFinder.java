/*
 * Supplies the Docker Toolbox folders under both Program Files roots, written as
 * environment-variable placeholders, as Windows search locations.
 */
package de.ixveza.eclipse.launcher.che.install.impl.windows;

import de.ixveza.eclipse.launcher.che.install.impl.DockerInstallationFinder;

public class WindowsDockerInstallationFinder extends DockerInstallationFinder {
	@Override
	protected String[] getLocationsToSearch() {
		return new String[]{
				"%programfiles%/Docker Toolbox",
				"%programfiles(x86)%/Docker Toolbox",
		};
	}
}
