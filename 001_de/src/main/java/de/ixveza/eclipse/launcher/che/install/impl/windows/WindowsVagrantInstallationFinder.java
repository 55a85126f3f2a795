/*
 * Supplies the Vagrant bin folder at the root of the C: drive and under both Program Files roots
 * as Windows search locations.
 */
package de.ixveza.eclipse.launcher.che.install.impl.windows;

import de.ixveza.eclipse.launcher.che.install.impl.VagrantInstallationFinder;

public class WindowsVagrantInstallationFinder extends VagrantInstallationFinder {
	@Override
	protected String[] getLocationsToSearch() {
		return new String[]{
				"C:/HashiCorp/Vagrant/bin",
				"%programfiles%/HashiCorp/Vagrant/bin",
				"%programfiles(x86)%/HashiCorp/Vagrant/bin",
		};
	}
}
