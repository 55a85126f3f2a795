/*
 * Finds the VirtualBox id of a Vagrant machine by reading the id file Vagrant keeps in the machine
 * directory, not by parsing process output. The caller sets either a directory or a name, and each
 * setter clears the other. With only a name, exec first runs the global status command to learn
 * the machine's directory and name.
 */
package de.ixveza.eclipse.launcher.che.install.impl.vagrant.commands;

import de.ixveza.eclipse.launcher.che.install.impl.commands.Command;
import de.ixveza.eclipse.launcher.che.install.impl.vagrant.Machine;
import de.ixveza.eclipse.launcher.che.install.impl.vagrant.Vagrant;
import de.ixveza.eclipse.launcher.utils.IOUtils;
import de.ixveza.eclipse.launcher.utils.ProgressMonitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class VirtualBoxIdCommand extends Command<VirtualBoxIdCommand, String> {
	private static final String INSTALLED_VERSION_PREFIX = "Installed Version:";

	private String name;
	private File path;

	public VirtualBoxIdCommand(VirtualBoxProviderSubCommand parentPart) {
		super(parentPart);
	}

	/**
	 * Setting a name clears any path, so exec will look the machine up by name or id.
	 */
	public VirtualBoxIdCommand name(final String name) {
		this.name = name;
		this.path = null;

		return this;
	}

	public VirtualBoxIdCommand path(final File path) {
		this.path = path;
		this.name = null;

		return this;
	}

	@Override
	protected de.ixveza.eclipse.launcher.utils.ProcessBuilder apply(de.ixveza.eclipse.launcher.utils.ProcessBuilder cmd) {
		return cmd.arg("version");
	}

	@Override
	protected void validate() {
		if ((name == null) && (path == null)) {
			throw new IllegalStateException("No VM <name> or <path> is specified");
		}
	}

	public Vagrant vagrant() {
		return ((VirtualBoxProviderSubCommand) parent()).vagrant();
	}

	@Override
	public String exec(final ProgressMonitor monitor) throws IOException, InterruptedException {
		// Used when a path is set directly, so the id is read from
		// .vagrant/machines/default/virtualbox/id under that path.
		String machineName = "default";
		if (path == null) {
			final List<Machine> machines = vagrant().globalStatus().exec(monitor);
			for(final Machine machine: machines) {
				// A machine matches on its name or its id; the first match supplies both the
				// directory and the machine name used in the id file path.
				if (name.equals(machine.getName()) || name.equals(machine.getId())) {
					path = machine.getLocation();
					machineName = machine.getName();
					break;
				}
			}

			if (path == null) {
				throw new IllegalArgumentException(String.format("No machine with name or id ''%s'' found", name));
			}
		}

		File idFile = new File(path, ".vagrant/machines/" + machineName + "/virtualbox/id");
		// A missing id file yields null, not an error.
		if (!idFile.exists()) {
			return null;
		}

		String id = IOUtils.get().readStringFromStream(new FileInputStream(idFile));
		id = id.trim();

		return id;
	}

	@Override
	protected String process(InputStream in, ProgressMonitor monitor) throws IOException {
		throw new UnsupportedOperationException();
	}
}
