package de.ixveza.eclipse.launcher.che.install.impl.vagrant.commands;

import de.ixveza.eclipse.launcher.che.install.impl.commands.Command;
import de.ixveza.eclipse.launcher.utils.IOUtils;
import de.ixveza.eclipse.launcher.utils.ProcessBuilder;
import de.ixveza.eclipse.launcher.utils.ProgressMonitor;

import java.io.IOException;
import java.io.InputStream;

/**
 * <code>vagrant box remove</code> subcommand.
 */
public class BoxRemoveCommand extends Command<BoxRemoveCommand, Void> {

	private String name;

	public BoxRemoveCommand(BoxSubCommand parentPart) {
		super(parentPart);
	}

	@Override
	protected ProcessBuilder init(ProcessBuilder cmd) {
		return cmd.arg("remove");
	}

	@Override
	protected ProcessBuilder apply(ProcessBuilder cmd) {
		// The base arguments are added first, so the positional box name always comes last.
		super.apply(cmd);
		if (name != null) {
			cmd.arg(name);
		}
		return cmd;
	}

	/**
	 * Sets the provider of the box to remove.
	 * 
	 * @param name
	 *            the provider name.
	 * @return this for chaining.
	 */
	public BoxRemoveCommand provider(String name) {
		return option("--provider", name);
	}

	/**
	 * Sets the name of the box to remove.
	 * 
	 * @param name
	 *            the name.
	 * @return this for chaining.
	 */
	public BoxRemoveCommand name(String name) {
		this.name = name;
		// Naming a box turns --all off, and all(true) clears the name, so whichever of the two is
		// called last wins.
		return all(false);
	}

	/**
	 * Forces the removal of the box.
	 * 
	 * @param force
	 *            <code>true</code> to force the removal, <code>false</code>
	 *            otherwise (default).
	 * @return this for chaining.
	 */
	public BoxRemoveCommand force(boolean force) {
		return flag("-f", force);
	}

	/**
	 * Removes all local boxes.
	 * 
	 * @param all
	 *            <code>true</code> to remove all boxes, <code>false</code>
	 *            otherwise (default).
	 * @return this for chaining.
	 */
	public BoxRemoveCommand all(boolean all) {
		if (all) {
			this.name = null;
		}
		return flag("--all", all);
	}

	/**
	 * Version of the box to remove.
	 * 
	 * @param version
	 *            the version string.
	 * @return this for chaining.
	 */
	public BoxRemoveCommand boxVersion(String version) {
		return option("--box-version", version);
	}

	@Override
	protected void validate() {
		// Passes with a name, or with --all explicitly set to true; an unset --all counts as
		// false.
		if (name == null && !Boolean.TRUE.equals(getOptionValue("--all", Boolean.class))) {
			throw new IllegalStateException("Need the <name> of the box to remove, or <all=true>");
		}
	}

	@Override
	protected Void process(InputStream in, ProgressMonitor monitor) throws IOException {
		// A null name at this point means all boxes were requested.
		String task = name == null ? "Removing all local boxes" : String.format("Removing box %s", name);
		monitor.setCurrentTaskName(task);
		// Output is read to the end and discarded; none of it is checked.
		IOUtils.get().exhaust(in);
		monitor.done();
		return null;
	}

}
