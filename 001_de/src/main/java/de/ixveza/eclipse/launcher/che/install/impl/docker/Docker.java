/*
 * Builds and configures invocations of the docker command-line tool. The constructor hands a new
 * process builder to the root-command base, and init points it at the "docker" executable, sets a
 * "che" folder under the workspace base as working directory, and attaches a DockerMachine bound
 * to this instance. Global options such as log level, config directory, debug, daemon hosts and
 * TLS files are set through chained setters that return this. Each subcommand accessor builds a
 * command object that is given this instance.
 */
package de.ixveza.eclipse.launcher.che.install.impl.docker;

import de.ixveza.eclipse.launcher.che.install.impl.commands.AbstractRootCommand;
import de.ixveza.eclipse.launcher.che.install.impl.docker.commands.CreateCommand;
import de.ixveza.eclipse.launcher.che.install.impl.docker.commands.ExecCommand;
import de.ixveza.eclipse.launcher.che.install.impl.docker.commands.ImagesCommand;
import de.ixveza.eclipse.launcher.che.install.impl.docker.commands.InspectCommand;
import de.ixveza.eclipse.launcher.che.install.impl.docker.commands.LogsCommand;
import de.ixveza.eclipse.launcher.che.install.impl.docker.commands.PSCommand;
import de.ixveza.eclipse.launcher.che.install.impl.docker.commands.PullCommand;
import de.ixveza.eclipse.launcher.che.install.impl.docker.commands.RunCommand;
import de.ixveza.eclipse.launcher.che.install.impl.docker.commands.StartCommand;
import de.ixveza.eclipse.launcher.che.install.impl.docker.commands.VersionCommand;
import de.ixveza.eclipse.launcher.core.utils.OSUtils;
import de.ixveza.eclipse.launcher.utils.LogManager;
import de.ixveza.eclipse.launcher.utils.p2.OSGiVersion;

import java.io.File;
import java.util.logging.Level;

public class Docker extends AbstractRootCommand<Docker> {

	/**
	 * Assigned in init rather than the constructor, and has no initializer, so the value set there
	 * is kept.
	 */
	private DockerMachine machine;

	public Docker() {
		super(new de.ixveza.eclipse.launcher.utils.ProcessBuilder());
	}

	@Override
	protected de.ixveza.eclipse.launcher.utils.ProcessBuilder init(de.ixveza.eclipse.launcher.utils.ProcessBuilder cmd) {
		// Must run before the chain below, because that chain ends in machine().initEnv() and
		// machine() would otherwise return null.
		this.machine = new DockerMachine(this);
		super.init(cmd);
		// Order matters: executable and working directory are set on the builder after the base
		// initialization has run on it.
		executable(defaultExecutable()).workingDirectory(defaultDockerWorkDir()).machine().initEnv();
		return cmd;
	}

	/**
	 * Example: with a workspace base of /home/u/ws this yields /home/u/ws/che.
	 */
	File defaultDockerWorkDir() {
		return new File(OSUtils.get().getWorkspaceBase(), "che");
	}

	String defaultExecutable() {
		return "docker";
	}

	/**
	 * Never returns null. It falls back from the command's directory to the "user.dir" system
	 * property, then to the current directory.
	 */
	public File workingDirectory() {
		File workDir = cmd.getDir();
		if (workDir != null) {
			return workDir;
		}
		String wd = System.getProperty("user.dir");
		if (wd != null) {
			return new File(wd);
		}
		return new File(".");
	}

	/**
	 * Writes straight to the process builder, so it overrides the default directory chosen in
	 * init.
	 */
	public Docker workingDirectory(File cwd) {
		cmd.dir(cwd);
		return this;
	}

	public Docker logLevel(String level) {
		return option("--log-level", level);
	}

	/**
	 * Set directory for configuration files
	 *
	 * @param config
	 * @return this instance
	 */
	public Docker config(File config) {
		return option("--config", config);
	}

	/**
	 * Passes "-D" through flag(), unlike tls and tlsverify, which go through booleanOption().
	 */
	public Docker debug(boolean debug) {
		return flag("-D", debug);
	}

	public Docker host(String daemonSocket) {
		return listOption("--host", daemonSocket, true);
	}

	public Docker tls(boolean tls) {
		return booleanOption("--tls", tls);
	}

	public Docker tlsverify(boolean verify) {
		return booleanOption("--tlsverify", verify);
	}

	public Docker tlscacert(File certPemFile) {
		return option("--tlscacert", certPemFile);
	}

	public Docker tlscert(File certPemFile) {
		return option("--tlscert", certPemFile);
	}

	public Docker tlskey(File certPemFile) {
		return option("--tlskey", certPemFile);
	}

	/**
	 * Returns a new command on each call; getVersion below goes through cached() on such a
	 * command.
	 */
	public de.ixveza.eclipse.launcher.che.install.impl.docker.commands.VersionCommand version() {
		return new de.ixveza.eclipse.launcher.che.install.impl.docker.commands.VersionCommand(this);
	}

	/**
	 * @return the docker version, or null if Docker was not installed or could not be started
	 */
	public OSGiVersion getVersion() {
		// Any exception from building or running the version command is logged at FINER and turned
		// into null, so callers must check for null.
		try {
			return version().cached();
		} catch (Exception ex) {
			LogManager.get().log(Level.FINER, "Failed to get Docker version", ex);
			return null;
		}
	}

	public PullCommand pull() {
		return new PullCommand(this);
	}

	public ImagesCommand images() {
		return ImagesCommand.create(this);
	}

	public PSCommand ps() {
		return PSCommand.create(this);
	}

	public RunCommand run() {
		return new RunCommand(this);
	}

	public CreateCommand create() {
		return new CreateCommand(this);
	}

	public StartCommand start() {
		return new StartCommand(this);
	}

	public LogsCommand logs() {
		return new LogsCommand(this);
	}

	public ExecCommand exec() {
		return new ExecCommand(this);
	}

	public InspectCommand inspect() {
		return new InspectCommand(this);
	}

	/**
	 * Non-null once init has run, since init assigns it before anything else.
	 */
	public DockerMachine machine() {
		return machine;
	}
}
