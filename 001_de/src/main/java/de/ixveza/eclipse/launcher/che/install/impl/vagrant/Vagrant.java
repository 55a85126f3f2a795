/*
 * Wraps the vagrant command line as a root command. init makes the builder inherit the
 * environment, sets the executable, and points the working directory at the "che" folder under the
 * workspace base. The working directory is held as the VAGRANT_CWD variable in the builder's
 * environment, not as the builder's own directory, and the getter reads it back with fallbacks.
 * Each factory method creates a subcommand that takes this instance as its parent.
 */
package de.ixveza.eclipse.launcher.che.install.impl.vagrant;

import de.ixveza.eclipse.launcher.che.install.impl.commands.AbstractRootCommand;
import de.ixveza.eclipse.launcher.che.install.impl.vagrant.commands.BoxSubCommand;
import de.ixveza.eclipse.launcher.che.install.impl.vagrant.commands.GlobalStatusCommand;
import de.ixveza.eclipse.launcher.che.install.impl.vagrant.commands.PluginSubCommand;
import de.ixveza.eclipse.launcher.che.install.impl.vagrant.commands.SshCommand;
import de.ixveza.eclipse.launcher.che.install.impl.vagrant.commands.StatusCommand;
import de.ixveza.eclipse.launcher.che.install.impl.vagrant.commands.UpCommand;
import de.ixveza.eclipse.launcher.che.install.impl.vagrant.commands.VersionCommand;
import de.ixveza.eclipse.launcher.che.install.impl.vagrant.commands.VirtualBoxProviderSubCommand;
import de.ixveza.eclipse.launcher.core.utils.OSUtils;
import de.ixveza.eclipse.launcher.utils.ProcessBuilder;

import java.io.File;

/**
 * Java wrapper for the {@code vagrant} commandline utility.
 * 
 */
public class Vagrant extends AbstractRootCommand<Vagrant> {

	public static final String PROVIDER_VIRTUALBOX = "virtualbox";

	private File workingDirectory;

	public Vagrant() {
		super(new ProcessBuilder());
	}

	@Override
	protected ProcessBuilder init(ProcessBuilder cmd) {
		super.init(cmd);

		// The builder returned by inheritEnv(true) is stored in the inherited cmd field, which
		// both workingDirectory methods reach through cmd.env and cmd.getEnv.
		this.cmd = cmd.inheritEnv(true);

		// workingDirectory here is this class's setter, so the default folder is written into
		// VAGRANT_CWD rather than into the builder's directory.
		executable(defaultExecutable()).workingDirectory(defaultVagrantWorkDir());
		return cmd;
	}

	File defaultVagrantWorkDir() {
		// For example, a workspace base of /home/u/ws gives /home/u/ws/che.
		return new File(OSUtils.get().getWorkspaceBase(), "che");
	}

	/**
	 * @return the path to the executable to use for creating the process.
	 */
	String defaultExecutable() {
		return "vagrant";
	}

	/**
	 * @see #workingDirectory(File)
	 * @return the effective working directory for {@code vagrant} invocations (defaults to <code>user.dir</code>).   
	 */
	public File workingDirectory() {
		// The lookup order is VAGRANT_CWD from the builder environment, then the builder
		// directory, then user.dir, then ".". Once init has set VAGRANT_CWD, the first branch
		// answers unless the variable is later changed.
		String cwd = cmd.getEnv().get("VAGRANT_CWD");
		if (cwd != null) {
			return new File(cwd);
		}
		File workDir = cmd.getDir();
		if (workDir != null) {
			return workDir;
		}

		cwd = System.getProperty("user.dir");
		if (cwd != null) {
			return new File(cwd);
		}
		return new File(".");
	}

	/**
	 * Sets the working directory for {@code vagrant} invocations.
	 * 
	 * @param cwd
	 *            the current working directory.
	 * @return this for chaining.
	 */
	public Vagrant workingDirectory(File cwd) {
		// getAbsolutePath resolves a relative cwd against user.dir at the moment of this call, so
		// the stored value does not depend on where the child process later runs.
		cmd.env("VAGRANT_CWD", cwd.getAbsolutePath());
		return this;
	}

	public BoxSubCommand box() {
		return new BoxSubCommand(this);
	}

	public PluginSubCommand plugin() {
		return new PluginSubCommand(this);
	}

	public VersionCommand version() {
		return new VersionCommand(this);
	}

	public StatusCommand status() {
		return new StatusCommand(this);
	}

	public GlobalStatusCommand globalStatus() {
		return new GlobalStatusCommand(this);
	}

	public UpCommand up() {
		return new UpCommand(this);
	}

	public SshCommand ssh() {
		return new SshCommand(this);
	}

	public VirtualBoxProviderSubCommand virtualBoxProvider() {
		return new VirtualBoxProviderSubCommand(this);
	}

}
