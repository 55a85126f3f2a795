/*
 * Builds commands for the VirtualBox VBoxManage tool. It is a root command whose builder gets the
 * executable name "VBoxManage", and its factory methods each return a new subcommand object that
 * takes this instance as its parent.
 */
package de.ixveza.eclipse.launcher.che.install.impl.vagrant;

import de.ixveza.eclipse.launcher.che.install.impl.commands.AbstractRootCommand;
import de.ixveza.eclipse.launcher.che.install.impl.vagrant.commands.VBoxDhcpServerCommand;
import de.ixveza.eclipse.launcher.che.install.impl.vagrant.commands.VBoxInfoCommand;
import de.ixveza.eclipse.launcher.che.install.impl.vagrant.commands.VBoxListSubCommand;
import de.ixveza.eclipse.launcher.utils.ProcessBuilder;

public class VBoxManage extends AbstractRootCommand<VBoxManage> {

	public VBoxManage() {
		super(new ProcessBuilder());
	}

	@Override
	protected ProcessBuilder init(ProcessBuilder cmd) {
		super.init(cmd);
		// The executable name comes from defaultExecutable, which is package-private and not
		// final, so a subclass in this package can supply a different path.
		executable(defaultExecutable());
		return cmd;
	}

	String defaultExecutable() {
		return "VBoxManage";
	}

	public VBoxListSubCommand list() {
		return new VBoxListSubCommand(this);
	}

	public VBoxInfoCommand showVmInfo() {
		return new VBoxInfoCommand(this);
	}
	
	public VBoxDhcpServerCommand dhcpServer() {
		return new VBoxDhcpServerCommand(this);
	}

}
