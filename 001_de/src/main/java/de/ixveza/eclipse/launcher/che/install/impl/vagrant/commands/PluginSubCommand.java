package de.ixveza.eclipse.launcher.che.install.impl.vagrant.commands;

import de.ixveza.eclipse.launcher.che.install.impl.commands.AbstractCommandPart;
import de.ixveza.eclipse.launcher.che.install.impl.vagrant.Vagrant;
import de.ixveza.eclipse.launcher.utils.ProcessBuilder;

/**
 * The "vagrant plugin" node. list and install each return a new command with this as parent, so
 * every call starts from a fresh command.
 */
public class PluginSubCommand extends AbstractCommandPart<PluginSubCommand> {

	public PluginSubCommand(Vagrant parentPart) {
		super(parentPart);
	}

	@Override
	protected ProcessBuilder init(ProcessBuilder cmd) {
		return cmd.arg("plugin");
	}

	/**
	 * List all installed plugins.
	 * 
	 * @return the subcommand structure.
	 */
	public PluginListCommand list() {
		return new PluginListCommand(this);
	}

	/**
	 * Installs a plugin by name.
	 * 
	 * @return the subcommand structure.
	 */
	public PluginInstallCommand install() {
		return new PluginInstallCommand(this);
	}

}
