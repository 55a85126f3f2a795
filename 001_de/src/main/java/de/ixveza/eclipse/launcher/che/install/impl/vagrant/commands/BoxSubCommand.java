/*
 * Adds the "box" argument under a Vagrant root and hands out the list, add and remove commands.
 * Each takes this part as its parent, so their own arguments follow "box".
 */
package de.ixveza.eclipse.launcher.che.install.impl.vagrant.commands;

import de.ixveza.eclipse.launcher.che.install.impl.commands.AbstractCommandPart;
import de.ixveza.eclipse.launcher.che.install.impl.vagrant.Vagrant;
import de.ixveza.eclipse.launcher.utils.ProcessBuilder;

/**
 * <code>vagrant box</code> subcommand.
 * 
 */
public class BoxSubCommand extends AbstractCommandPart<BoxSubCommand> {

	public BoxSubCommand(Vagrant parentPart) {
		super(parentPart);
	}

	@Override
	protected ProcessBuilder init(ProcessBuilder cmd) {
		return cmd.arg("box");
	}

	public BoxListCommand list() {
		return new BoxListCommand(this);
	}

	public BoxAddCommand add() {
		return new BoxAddCommand(this);
	}

	public BoxRemoveCommand remove() {
		return new BoxRemoveCommand(this);
	}

}
