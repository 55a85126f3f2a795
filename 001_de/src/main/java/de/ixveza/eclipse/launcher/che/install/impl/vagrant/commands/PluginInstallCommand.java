/*
 * Runs "vagrant plugin install --verbose <name>", with validate requiring a name first. process
 * turns dots in the output into a progress value that approaches completion.
 */
package de.ixveza.eclipse.launcher.che.install.impl.vagrant.commands;

import de.ixveza.eclipse.launcher.che.install.impl.commands.Command;
import de.ixveza.eclipse.launcher.utils.ProcessBuilder;
import de.ixveza.eclipse.launcher.utils.ProgressMonitor;

import java.io.IOException;
import java.io.InputStream;

/**
 * <code>vagrant plugin install</code> subcommand.
 * 
 */
public class PluginInstallCommand extends Command<PluginInstallCommand, Void> {

	private String name;

	public PluginInstallCommand(PluginSubCommand parentPart) {
		super(parentPart);
	}

	@Override
	protected ProcessBuilder init(ProcessBuilder cmd) {
		return cmd.arg("install");
	}

	@Override
	protected ProcessBuilder apply(ProcessBuilder cmd) {
		return cmd.arg("--verbose").arg(name);
	}

	public PluginInstallCommand name(String name) {
		this.name = name;
		return this;
	}

	@Override
	protected void validate() {
		if (name == null) {
			throw new IllegalStateException("Missing plugin <name>");
		}
	}

	@Override
	protected Void process(InputStream in, ProgressMonitor monitor) throws IOException {
		monitor.setCurrentTaskName(String.format("Installing %s plugin", name));

		// Each '.' that follows a '/' run multiplies remaining by 0.9 and reports 1 - remaining.
		// The first three dots give 0.1, 0.19 and 0.271, so the value never reaches 1. Any other
		// character ends the run, and a later '/' resumes counting from the current remaining
		// value.
		double factor = .9;
		double remaining = 1;
		boolean inProgress = false;
		int ch;
		while ((ch = in.read()) != -1) {
			switch (ch) {
			case '.':
				if (inProgress) {
					remaining *= factor;
					monitor.workDone(1 - remaining);
				}
				break;
			case '/':
				inProgress = true;
				break;
			default:
				inProgress = false;
			}
		}

		monitor.done();
		return null;
	}

}
