/*
 * Runs the version command and yields the text after the Installed Version: prefix on a matching
 * output line.
 */
package de.ixveza.eclipse.launcher.che.install.impl.vagrant.commands;

import de.ixveza.eclipse.launcher.che.install.impl.commands.Command;
import de.ixveza.eclipse.launcher.che.install.impl.vagrant.Vagrant;

public class VersionCommand extends Command.ExpectedLineCommand<VersionCommand, String> {
	private static final String INSTALLED_VERSION_PREFIX = "Installed Version:";

	public VersionCommand(Vagrant parentPart) {
		super(parentPart);
	}

	@Override
	protected de.ixveza.eclipse.launcher.utils.ProcessBuilder init(de.ixveza.eclipse.launcher.utils.ProcessBuilder cmd) {
		return cmd.arg("version");
	}

	@Override
	protected boolean matches(String line) {
		// Both sides are lowercased, so the prefix matches in any letter case.
		return line.toLowerCase().startsWith(INSTALLED_VERSION_PREFIX.toLowerCase());
	}

	@Override
	protected String translate(String line) {
		// Only letter case differs in a matching line, so cutting by the prefix length works;
		// "Installed Version: X " gives X.
		return line.substring(INSTALLED_VERSION_PREFIX.length()).trim();
	}
}
