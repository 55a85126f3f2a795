package de.ixveza.eclipse.launcher.che.install.impl.windows;

import de.ixveza.eclipse.launcher.che.install.impl.commands.AbstractRootCommand;
import de.ixveza.eclipse.launcher.utils.ProcessBuilder;

/**
 * Root of the Windows "reg" command tree; each factory method returns a new subcommand that takes
 * this instance as its parent.
 */
public class Reg extends AbstractRootCommand<Reg> {

	public Reg() {
		super(new ProcessBuilder());
	}

	@Override
	protected ProcessBuilder init(ProcessBuilder cmd) {
		super.init(cmd);
		executable("reg");
		return cmd;
	}

	public RegQueryCommand query() {
		return new RegQueryCommand(this);
	}

}
