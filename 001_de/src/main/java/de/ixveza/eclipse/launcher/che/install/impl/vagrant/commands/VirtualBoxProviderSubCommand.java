/*
 * Groups Vagrant's VirtualBox provider commands: id() creates the id lookup, and vagrant() casts
 * the parent back to Vagrant so that lookup can run other Vagrant commands.
 */
package de.ixveza.eclipse.launcher.che.install.impl.vagrant.commands;

import de.ixveza.eclipse.launcher.che.install.impl.commands.AbstractCommandPart;
import de.ixveza.eclipse.launcher.che.install.impl.vagrant.Vagrant;

public class VirtualBoxProviderSubCommand extends AbstractCommandPart<VirtualBoxProviderSubCommand> {

	public VirtualBoxProviderSubCommand(Vagrant parentPart) {
		super(parentPart);
	}

	public VirtualBoxIdCommand id() {
		return new VirtualBoxIdCommand(this);
	}

	public Vagrant vagrant() {
		return (Vagrant) parent();
	}
}
