/*
 * Runs the Docker "create" subcommand with the options collected by the base class and returns the
 * whole of standard output, read as a single string.
 */
package de.ixveza.eclipse.launcher.che.install.impl.docker.commands;

import de.ixveza.eclipse.launcher.che.install.impl.docker.Docker;
import de.ixveza.eclipse.launcher.utils.IOUtils;
import de.ixveza.eclipse.launcher.utils.ProgressMonitor;

import java.io.IOException;
import java.io.InputStream;

public class CreateCommand extends AbstractCreateCommand<CreateCommand, String> {

	public CreateCommand(Docker docker) {
		super(docker);
	}

	@Override
	protected de.ixveza.eclipse.launcher.utils.ProcessBuilder init(de.ixveza.eclipse.launcher.utils.ProcessBuilder cmd) {
		return cmd.arg("create");
	}

	@Override
	protected String process(InputStream in, ProgressMonitor monitor) throws IOException {
		return IOUtils.get().readStringFromStream(in);
	}
}
