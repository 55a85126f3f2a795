/*
 * Adds the list argument to the VBoxManage command line and creates the listings for VMs,
 * host-only interfaces and DHCP servers. Each listing gets this part as its parent, so its own
 * argument follows list.
 */
package de.ixveza.eclipse.launcher.che.install.impl.vagrant.commands;

import de.ixveza.eclipse.launcher.che.install.impl.commands.AbstractCommandPart;
import de.ixveza.eclipse.launcher.che.install.impl.vagrant.VBoxManage;

public class VBoxListSubCommand extends AbstractCommandPart<VBoxListSubCommand> {

	public VBoxListSubCommand(VBoxManage parentPart) {
		super(parentPart);
	}

	@Override
	protected de.ixveza.eclipse.launcher.utils.ProcessBuilder init(de.ixveza.eclipse.launcher.utils.ProcessBuilder cmd) {
		return cmd.arg("list");
	}

	public VBoxListVMsCommand vms() {
		return new VBoxListVMsCommand(this);
	}

	public VBoxListHostOnlyIfsCommand hostOnlyIfs() {
		return new VBoxListHostOnlyIfsCommand(this);
	}

	public VBoxListDhcpServersCommand dhcpServers() {
		return new VBoxListDhcpServersCommand(this);
	}
}
