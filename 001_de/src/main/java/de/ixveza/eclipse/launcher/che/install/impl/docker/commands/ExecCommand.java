/*
 * Runs a command inside an existing container through the Docker "exec" subcommand. Setters record
 * flags and options, the target container and the command array. validate requires both, and apply
 * appends them after the options. Standard output is returned as one string.
 */
package de.ixveza.eclipse.launcher.che.install.impl.docker.commands;

import de.ixveza.eclipse.launcher.che.install.impl.commands.Command;
import de.ixveza.eclipse.launcher.che.install.impl.docker.Docker;
import de.ixveza.eclipse.launcher.che.install.impl.docker.DockerContainer;
import de.ixveza.eclipse.launcher.utils.Commons;
import de.ixveza.eclipse.launcher.utils.IOUtils;
import de.ixveza.eclipse.launcher.utils.ProgressMonitor;

import java.io.IOException;
import java.io.InputStream;

/**
 * docker exec
 * Run a command in an existing container
 */
public class ExecCommand extends Command<ExecCommand, String> {

	private String container;
	private String[] command;

	public ExecCommand(Docker docker) {
		super(docker);
	}

	@Override
	protected de.ixveza.eclipse.launcher.utils.ProcessBuilder init(de.ixveza.eclipse.launcher.utils.ProcessBuilder cmd) {
		return cmd.arg("exec");
	}

	public ExecCommand container(String name) {
		container = name;
		return self();
	}

	public ExecCommand container(DockerContainer container) {
		return container(container.getReference());
	}

	public ExecCommand detach(boolean detach) {
		return flag("-d", detach);
	}

	public ExecCommand interactive(boolean interactive) {
		return flag("-i", interactive);
	}

	public ExecCommand privileged(boolean privileged) {
		return booleanOption("--privileged", privileged);
	}

	public ExecCommand user(String name) {
		return option("-u", name);
	}

	public ExecCommand user(String user, String group) {
		// Joins user and group with a colon, so ("app", "staff") gives "app:staff".
		return user(user + ":" + group);
	}

	public ExecCommand command(String... command) {
		this.command = command;
		return self();
	}

	@Override
	protected void validate() {
		// Commons.isEmpty rejects the container name, and an empty array rejects the command;
		// validation fails on either before anything runs.
		if (Commons.isEmpty(container)) {
			throw new IllegalStateException("A <container> name is needed");
		}
		if (command == null || command.length == 0) {
			throw new IllegalStateException("A <command> is needed");
		}
	}

	@Override
	protected de.ixveza.eclipse.launcher.utils.ProcessBuilder apply(de.ixveza.eclipse.launcher.utils.ProcessBuilder cmd) {
		// Container first, then the command words. The cast passes the array itself as the varargs
		// array, so each element becomes its own argument.
		return super.apply(cmd).arg(container).args((Object[])command);
	}

	@Override
	protected String process(InputStream in, ProgressMonitor monitor) throws IOException {
		return IOUtils.get().readStringFromStream(in);
	}
}
