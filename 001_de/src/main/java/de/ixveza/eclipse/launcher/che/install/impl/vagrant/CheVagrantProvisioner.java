/*
 * Provisions a Vagrant/VirtualBox virtual machine that runs the Che server in Docker, and streams
 * that container's log. up() creates the profile and workspace directories, sets environment
 * variables on the shared vagrant command, and backs up any existing Vagrantfile before the base
 * class's up runs. It restores the backup afterwards if the new Vagrantfile is missing.
 * createUpSteps lists the ordered steps: download the Vagrantfile, install the proxy plugin, add
 * the base box, and run "vagrant up". The up step recovers once from a VirtualBox DHCP conflict
 * and once from a machine name clash, then retries. Parsers turn the provisioning output and
 * docker pull lines into progress fractions and task names.
 */
package de.ixveza.eclipse.launcher.che.install.impl.vagrant;

import de.ixveza.eclipse.launcher.ApplicationInterface;
import de.ixveza.eclipse.launcher.che.exception.CheNoHardwareVirtualizationException;
import de.ixveza.eclipse.launcher.che.exception.CheRuntimeException;
import de.ixveza.eclipse.launcher.che.exception.CheVagrantDhcpConflictException;
import de.ixveza.eclipse.launcher.che.exception.CheVagrantException;
import de.ixveza.eclipse.launcher.che.exception.CheVirtualBoxMachineExistsException;
import de.ixveza.eclipse.launcher.che.install.impl.AbstractCheProvisioner;
import de.ixveza.eclipse.launcher.che.install.impl.commands.AbstractRootCommand;
import de.ixveza.eclipse.launcher.che.install.impl.commands.Command;
import de.ixveza.eclipse.launcher.che.install.impl.commands.CommandException;
import de.ixveza.eclipse.launcher.che.install.impl.commands.io.ExpectedOutputProgress;
import de.ixveza.eclipse.launcher.che.install.impl.commands.io.ProgressParser;
import de.ixveza.eclipse.launcher.che.install.impl.vagrant.commands.UpCommand;
import de.ixveza.eclipse.launcher.communication.proxy.JavaSystemProxyConfigurer;
import de.ixveza.eclipse.launcher.communication.utils.BasicRequestFactory;
import de.ixveza.eclipse.launcher.communication.utils.HttpRequestContext;
import de.ixveza.eclipse.launcher.utils.Commons;
import de.ixveza.eclipse.launcher.utils.IOUtils;
import de.ixveza.eclipse.launcher.utils.LogManager;
import de.ixveza.eclipse.launcher.utils.MessageType;
import de.ixveza.eclipse.launcher.utils.NullProgressMonitor;
import de.ixveza.eclipse.launcher.utils.ProgressCallback;
import de.ixveza.eclipse.launcher.utils.ProgressMonitor;
import de.ixveza.eclipse.launcher.utils.StringUtils;
import de.ixveza.eclipse.launcher.utils.SubProgressMonitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Only the up path is supported; the down and destroy step lists throw. The vagrant and vboxManage
 * command objects are shared with every step through VagrantEnvironment, so environment variables
 * set on them here are seen by later commands.
 */
public class CheVagrantProvisioner extends AbstractCheProvisioner<VagrantEnvironment> {
	/**
	 * Run inside the VM over vagrant ssh by log(); the following variant keeps the stream open for
	 * new output.
	 */
	private static final String DOCKER_LOG_STREAM_COMMAND = "docker logs che";
	private static final String DOCKER_LOG_STREAM_COMMAND_FOLLOWING = "docker logs --follow che";

	/**
	 * Names of environment variables that prepareVagrantCommand sets on the vagrant command; the
	 * values below are passed unchanged as strings.
	 */
	private static final String CHE_IP_ENV_VAR = "CHE_IP";
	private static final String CHE_PORT_ENV_VAR = "CHE_PORT";
	private static final String PROVISION_PROGRESS_ENV_VAR = "PROVISION_PROGRESS";

	private static final String CHE_PORT = "-1";
	private static final String CHE_IP_VALUE = "dhcp";
	private static final String PROGRESS_TYPE = "extended";
	private static final String CHE_WORKSPACE_DIR_ENV_VAR = "CHE_DATA";

	/**
	 * HTTP_PROXY and HTTPS_PROXY are filled from the resolved proxy URIs, and NO_PROXY from the
	 * Java http.nonProxyHosts property; InstallProxyPluginStep.hasProxy also checks the lowercase
	 * forms of the first two.
	 */
	private static final String NO_PROXY_ENV_VAR = "NO_PROXY";
	private static final String NON_PROXY_HOSTS_PROPERTY = "http.nonProxyHosts";
	private static final String HTTPS_PROXY_ENV_VAR = "HTTPS_PROXY";
	private static final String HTTP_PROXY_ENV_VAR = "HTTP_PROXY";

	/**
	 * Machine name used when none is persisted, and the stem for the numbered alternatives tried
	 * after a name clash.
	 */
	private static final String DEFAULT_VM_NAME = "eclipse-che-vm";

	private final Vagrant vagrant;
	private final VBoxManage vboxManage;
	/**
	 * Must be set before up(); initializeDirectories dereferences it, so a null value fails with a
	 * NullPointerException there.
	 */
	private File vagrantProfileDir;

	public CheVagrantProvisioner(Vagrant vagrant, VBoxManage vboxManage, ApplicationInterface application) {
		super(application);

		this.vagrant = vagrant;
		this.vboxManage = vboxManage;

		// Proxy variables are set once, at construction; later changes to the system proxy
		// settings do not reach these commands.
		initProxies(application, vagrant, vboxManage);
	}

	/**
	 * Copies the current HTTP proxy, HTTPS proxy and non-proxy host settings onto each given
	 * command as environment variables; a setting that is absent or empty is simply not exported.
	 */
	private static void initProxies(ApplicationInterface application, AbstractRootCommand<?>... commands) {
		try {
			URI httpProxyUrl = JavaSystemProxyConfigurer.getHttpProxyURI(application.getRequestContext(), false, true);
			URI httpsProxyUrl = JavaSystemProxyConfigurer.getHttpProxyURI(application.getRequestContext(), true, true);

			if (httpProxyUrl != null) {
				for (AbstractRootCommand<?> command : commands) {
					command.env(HTTP_PROXY_ENV_VAR, httpProxyUrl.toString());
				}
			}

			if (httpsProxyUrl != null) {
				for (AbstractRootCommand<?> command : commands) {
					command.env(HTTPS_PROXY_ENV_VAR, httpsProxyUrl.toString());
				}
			}

			String nonProxyHosts = System.getProperty(NON_PROXY_HOSTS_PROPERTY);
			if (!Commons.isEmpty(nonProxyHosts)) {
				for (AbstractRootCommand<?> command : commands) {
					command.env(NO_PROXY_ENV_VAR, nonProxyHosts);
				}
			}
		} catch (Exception e) {
			LogManager.get().log(Level.WARNING, "Error initializing proxies for Vagrant provisioning", e);
		}
	}

	public void setVagrantProfileDir(File vagrantProfileDir) {
		this.vagrantProfileDir = vagrantProfileDir;
	}

	public File getVagrantProfileDir() {
		return vagrantProfileDir;
	}

	/**
	 * Order matters: directories must exist before the backup's temp file is created in the
	 * profile directory. The vagrant environment must be set before any step runs a vagrant
	 * command.
	 */
	@Override
	public void up(ProgressMonitor monitor) {
		initializeDirectories();
		prepareVagrantCommand();

		File vagrantFile = new File(vagrantProfileDir, "Vagrantfile");
		// Null when no Vagrantfile existed yet; otherwise a hidden copy kept in the profile
		// directory.
		File backupFile = backupVagrantFile(vagrantFile);

		try {
			// The finally block runs on success and on failure, so an interrupted Vagrantfile
			// download still gets the previous file back.
			super.up(monitor);
		} finally {
			// Cleanup and restore backup file if necessary
			restoreBackedUpVagrantFile(vagrantFile, backupFile);
		}
	}

	/**
	 * Three cases: no backup, so nothing to do. A current Vagrantfile exists, so the backup is
	 * deleted only if identical and a differing backup stays next to it. The Vagrantfile is
	 * missing, so the backup is moved into its place. Errors are logged, not thrown, so they never
	 * hide an exception from up().
	 */
	private static void restoreBackedUpVagrantFile(File vagrantFile, File backupFile) {
		if (backupFile == null) {
			// No backup performed
			return;
		} else if (vagrantFile.isFile()) {
			// vagrantfile was downloaded, if it is identical to the backup we can delete the backup, otherwise we keep it
			try {
				if (IOUtils.get().contentEquals(vagrantFile, backupFile)) {
					// The download resulted in an identical vagrantfile, the backup is not needed
					IOUtils.get().delete(backupFile);
				}
			} catch (IOException e) {
				LogManager.get().log(Level.WARNING, "Failed to cleanup backup Vagrantfile {0}", backupFile.getAbsolutePath(), e);
			}
		} else {
			// Something got interrupted while downloading the file, restore backup
			try {
				Files.move(backupFile.toPath(), vagrantFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				LogManager.get().log(Level.WARNING, "Failed to restore backup Vagrantfile {0}", backupFile.getAbsolutePath(), e);
			}
		}
	}

	/**
	 * Copies an existing Vagrantfile to a uniquely named ".Vagrantfile-*.bak" temp file in the
	 * profile directory and returns it, or returns null when there is no file. A copy failure
	 * aborts up() before any step runs.
	 */
	private File backupVagrantFile(File vagrantFile) {
		File backupFile = null;

		try {
			if (vagrantFile.isFile()) {
				backupFile = File.createTempFile(".Vagrantfile-", ".bak", vagrantProfileDir);
				Files.copy(vagrantFile.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (IOException ex) {
			throw new CheRuntimeException("Failed to backup existing Vagrantfile " + vagrantFile.getAbsolutePath(), ex);
		}

		return backupFile;
	}

	/**
	 * Points the vagrant command at the profile directory and exports the workspace data path plus
	 * the fixed port, IP and progress settings. workspaceDataDir comes from the base class and
	 * must already be set.
	 */
	private void prepareVagrantCommand() {
		vagrant.workingDirectory(vagrantProfileDir)
				.env(CHE_WORKSPACE_DIR_ENV_VAR, workspaceDataDir.getAbsolutePath())
				.env(CHE_PORT_ENV_VAR, CHE_PORT)
				.env(CHE_IP_ENV_VAR, CHE_IP_VALUE)
				.env(PROVISION_PROGRESS_ENV_VAR, PROGRESS_TYPE)
		;
	}

	/**
	 * mkdirs' return value is ignored; the isDirectory check afterwards is what detects a failed
	 * creation. Existing paths are left untouched even if they are files.
	 */
	private void initializeDirectories() {
		if (!vagrantProfileDir.exists()) {
			vagrantProfileDir.mkdirs();

			if (!vagrantProfileDir.isDirectory()) {
				throw new CheRuntimeException("Unable to create vagrant dir " + vagrantProfileDir.getAbsolutePath());
			}
		}

		if (!workspaceDataDir.exists()) {
			workspaceDataDir.mkdirs();

			if (!workspaceDataDir.isDirectory()) {
				throw new CheRuntimeException("Unable to create vagrant dir " + workspaceDataDir.getAbsolutePath());
			}
		}
	}

	/**
	 * Steps are returned in execution order; each step's isNeeded decides whether it runs for the
	 * current environment.
	 */
	@Override
	protected List<ProvisionStep<VagrantEnvironment>> createUpSteps() {
		List<ProvisionStep<VagrantEnvironment>> steps = new ArrayList<ProvisionStep<VagrantEnvironment>>();

		steps.add(new DownloadVagrantFileStep(application.getRequestContext()));
		steps.add(new InstallProxyPluginStep());
		steps.add(new AddBoxStep());
		steps.add(new UpFromNotCreatedStep());

		return steps;
	}

	/**
	 * Only up is implemented; any caller asking for down or destroy steps gets
	 * UnsupportedOperationException.
	 */
	@Override
	protected List<ProvisionStep<VagrantEnvironment>> createDownSteps() {
		throw new UnsupportedOperationException();
	}

	@Override
	protected List<ProvisionStep<VagrantEnvironment>> createDestroySteps() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Runs docker logs for the "che" container through vagrant ssh as a live stream. A null
	 * progress monitor is passed because the stream is returned to the caller rather than waited
	 * on.
	 */
	@Override
	public InputStream log(boolean follow) throws IOException, InterruptedException {
		return vagrant.ssh().liveStream(follow).command(follow ? DOCKER_LOG_STREAM_COMMAND_FOLLOWING : DOCKER_LOG_STREAM_COMMAND).exec(null);
	}

	/**
	 * Snapshots the installed boxes, installed plugins and known machines, so the steps' isNeeded
	 * checks can decide without running vagrant again. Each listing gets a third of the monitor.
	 */
	@Override
	protected VagrantEnvironment createEnvironment(ProgressMonitor monitor) throws IOException, InterruptedException {
		VagrantEnvironment env = new VagrantEnvironment(application, vagrant, vboxManage, vagrantProfileDir, workspaceDataDir);

		List<String> boxes = vagrant.box().list().exec(new SubProgressMonitor(monitor, 0.333));
		List<String> plugins = vagrant.plugin().list().exec(new SubProgressMonitor(monitor, 0.333));
		// prune() is applied to the global status query before its machine list is read.
		List<Machine> machines = vagrant.globalStatus().prune().exec(new SubProgressMonitor(monitor, 0.333));

		env.setBoxes(boxes);
		env.setPlugins(plugins);
		env.setMachines(machines);

		return env;
	}


	/**
	 * Maps the provisioning script's output lines to an overall fraction from 0 to 1 through an
	 * ordered chain of expectations, each tied to a fixed fraction. allowSkip(true) lets later
	 * markers match even when earlier ones never appeared.
	 */
	private static final class UpFromNotCreatedProgress extends ExpectedOutputProgress {
		public UpFromNotCreatedProgress() {
			allowSkip(true)
					.expectMatch(".*UPGRADING DOCKER ENGINE.*", 0)
					.expect(new DelegatingMultiExpectation(new PatternExpectation("\\s*#\\s*", 1), 0, 0.5, 0.07))
					.expectMatch(".*yum -y update docker-engine.*", 0.07)
					.expectMatch(".*Resolving Dependencies.*", 0.074)
					.expectMatch(".*Dependencies Resolved.*", 0.074)
					.expectMatch(".*Running transaction.*", 0.0875)
					.expectMatch(".*DOWNLOADING ECLIPSE CHE DOCKER IMAGE.*", 0.2)
					.expect(new DockerPullExpectation(0.2, 0.7, "codenvy/che"))
					.expect(new DockerPullExpectation(0.2, 0.06999999999999999, "codenvy/che-launcher"))
					.expect(new DockerPullExpectation(0.27, 0.63, "codenvy/che-server"))
					.expectMatch(".*BOOTING.*", 0.9)
					.expect(new DelegatingMultiExpectation(new PatternExpectation("\\s*#\\s*", 1), 0.908, 0.25, 0.08199999999999996) {
						@Override
						public double progress(String line) {
							double progress = super.progress(line);
							if (progress != Expectation.UNMATCHED_PROGRESS && matches > 12) {
								throw new CheRuntimeException("Che server did not start in the expected time");
							}
							return progress;
						}
					})
					.expectMatch(".*BOOTED AND REACHABLE.*", 1)
			;
		}

		/**
		 * Gives a user-facing task name only for lines containing "ECLIPSE CHE:" (compared in
		 * upper case). The checks run in order, so a line with both "BOOTING" and "BOOTED" yields
		 * "Booting Eclipse Che".
		 */
		@Override
		protected String message(String line) {
			String upperLine = line.toUpperCase();
			if (upperLine.contains("ECLIPSE CHE:")) {
				if (upperLine.contains("CHECKING DYNAMIC IP ADDRESS") || upperLine.contains("CONFIGURING SYSTEM PROXY")) {
					return "Configuring Network";
				} else if (upperLine.contains("UPGRADING DOCKER ENGINE")) {
					return "Upgrading Docker engine";
				} else if (upperLine.contains("DOWNLOADING") && upperLine.contains("IMAGE")) {
					return "Downloading Eclipse Che Image";
				} else if (upperLine.contains("BOOTING")) {
					return "Booting Eclipse Che";
				} else if (upperLine.contains("BOOTED")) {
					return "Eclipse Che booted and reachable";
				}
			}

			// Null means the line does not change the current task name.
			return null;
		}
	}

	/**
	 * Always runs, so each up() replaces the Vagrantfile in the profile directory; the outer up()
	 * keeps the backup logic around this overwrite.
	 */
	private static class DownloadVagrantFileStep implements ProvisionStep<VagrantEnvironment> {
		private static final String VAGRANTFILE_URL_PROPERTY = "profiles.che.vagrantfile";
		private static final String DEFAULT_VAGRANTFILE_URL = "http://marketplace.vendor.example/che/Vagrantfile";

		private final HttpRequestContext httpRequestContext;

		public DownloadVagrantFileStep(HttpRequestContext httpRequestContext) {
			this.httpRequestContext = httpRequestContext;
		}

		/**
		 * Step work values are relative weights: 10 here, 30 for the plugin, 90 for the box and
		 * 435 (150 + 285) for the up step.
		 */
		@Override
		public double getTotalWork() {
			return 10;
		}

		@Override
		public void run(VagrantEnvironment env, final ProgressMonitor monitor) {
			String vagrantFileUrl = DEFAULT_VAGRANTFILE_URL;
			// The system property, when set, replaces the built-in Vagrantfile URL.
			String overrideUrl = System.getProperty(VAGRANTFILE_URL_PROPERTY);
			if (overrideUrl != null) {
				vagrantFileUrl = overrideUrl;
			}

			try {
				new BasicRequestFactory(httpRequestContext).createDownloadToFileRequest(vagrantFileUrl, new File(env.getVagrantProfileDir(), "Vagrantfile"), false, new ProgressCallback() {
					// Forwards download progress to the step's monitor, and changes the task name
					// only when the callback supplies a non-empty one.
					@Override
					public void progress(double percentage, String task) {
						monitor.workDone(percentage);

						if (!Commons.isEmpty(task)) {
							monitor.setCurrentTaskName(task);
						}
					}
				}).execute();
			} catch (IOException e) {
				// Wrapping as CheRuntimeException makes up() fail, and the finally block there
				// then restores the previous Vagrantfile if the download left none.
				throw new CheRuntimeException("Failed to download Che Vagrantfile", e);
			}
		}

		@Override
		public boolean isNeeded(VagrantEnvironment env) {
			return true;
		}
	}

	/**
	 * Adds the VirtualBox base box with up to three attempts. Each failure removes any partly
	 * added box and is recorded; if every attempt fails, the last error becomes the cause and the
	 * earlier ones are suppressed.
	 */
	private static class AddBoxStep implements ProvisionStep<VagrantEnvironment> {
		private static final int MAX_TRY_COUNT = 3;
		private static final String BOX_NAME = "boxcutter/centos72-docker";
		private static final String BOX_URL = "http://marketplace.vendor.example/che/vagrant/docker-virtualbox.box";

		@Override
		public double getTotalWork() {
			return 90;
		}

		@Override
		public void run(VagrantEnvironment env, final ProgressMonitor monitor) {
			List<Exception> errors = new ArrayList<>();

			// Each attempt gets 90% of the share not yet handed out: 0.9, then 0.09, then 0.009.
			// So the attempts use 0.999 of the monitor in total, and the first attempt dominates
			// the bar.
			double usedPercentage = 0;
			for (int i = 0; i < MAX_TRY_COUNT; i++) {
				double remaining = 1 - usedPercentage;
				double subPercentage = .9d * remaining;
				usedPercentage = Math.min(1, usedPercentage + subPercentage);
				SubProgressMonitor subMonitor = new SubProgressMonitor(monitor, subPercentage);
				try {
					env.getVagrant().box().add().name(BOX_NAME).url(BOX_URL).provider("virtualbox").exec(subMonitor);
				} catch (Exception e) {
					env.getApplication().log(Level.SEVERE, "Failed to download Che base box (attempt {0}/{1}): {2}", i + 1, MAX_TRY_COUNT, e.getMessage(), e);

					// Warnings are shown only for failures that will be retried, numbered 1/2 and
					// 2/2 with three attempts.
					if (i + 1 < MAX_TRY_COUNT) {
						env.showMessage(MessageType.WARNING, "Sorry, it''ll take a bit longer. I failed to download the Che Vagrant box. Retrying ({0}/{1})", i + 1, MAX_TRY_COUNT - 1);
					}

					// A CommandException here is expected when the failed download never
					// registered the box, so it is logged at FINE. Any other error is attached to
					// the attempt's exception as suppressed.
					try {
						env.getVagrant().box().remove().name(BOX_NAME).exec(new NullProgressMonitor());
					} catch (CommandException e1) {
						env.getApplication().log(Level.FINE, "Cleaning up failed Che base box download failed - this is expected if the box wasn''t (partially) added by the failed download", e1);
					} catch (Exception e1) {
						env.getApplication().log(Level.SEVERE, "Error cleaning up failed Che base box download", e1);
						e.addSuppressed(e1);
					}

					errors.add(e);
					continue;
				} finally {
					subMonitor.workDone(1);
					subMonitor.done();
				}

				// Success ends the loop immediately; the remaining attempts and the error handling
				// below are skipped.
				monitor.workDone(1);
				monitor.done();
				return;
			}

			// After the loop, errors has one entry per attempt, so this holds whenever every
			// attempt failed.
			if (!errors.isEmpty()) {
				CheRuntimeException cheException = new CheRuntimeException("Failed to download Che base box", errors.get(errors.size() - 1));
				for (int i = 0; i < errors.size() - 1; i++) {
					cheException.addSuppressed(errors.get(i));
				}
				throw cheException;
			}
		}

		/**
		 * Skipped when the box name appears in the box list captured by createEnvironment.
		 */
		@Override
		public boolean isNeeded(VagrantEnvironment env) {
			return !env.getBoxes().contains(BOX_NAME);
		}
	}

	/**
	 * Installs the vagrant proxy configuration plugin only when it is missing and a proxy is
	 * configured.
	 */
	private static class InstallProxyPluginStep implements ProvisionStep<VagrantEnvironment> {
		private static final String PROXY_PLUGIN = "vagrant-proxyconf";

		@Override
		public double getTotalWork() {
			return 30;
		}

		@Override
		public void run(VagrantEnvironment env, ProgressMonitor monitor) {
			try {
				env.getVagrant().plugin().install().name(PROXY_PLUGIN).exec(monitor);
			} catch (Exception e) {
				throw new CheRuntimeException("Failed to install " + PROXY_PLUGIN, e);
			}
		}

		@Override
		public boolean isNeeded(VagrantEnvironment env) {
			// The proxy is looked for both in this process's environment and in the variables
			// initProxies set on the vagrant command.
			return !env.getPlugins().contains(PROXY_PLUGIN) && (hasProxy(System.getenv()) || hasProxy(env.getVagrant().env()));
		}

		/**
		 * True if any of HTTP_PROXY, HTTPS_PROXY, http_proxy or https_proxy has a non-empty value
		 * in the given map.
		 */
		private static boolean hasProxy(Map<String, String> env) {
			return !Commons.isEmpty(env.get(HTTP_PROXY_ENV_VAR)) || !Commons.isEmpty(env.get(HTTPS_PROXY_ENV_VAR))
					|| !Commons.isEmpty(env.get(HTTP_PROXY_ENV_VAR.toLowerCase())) || !Commons.isEmpty(env.get(HTTPS_PROXY_ENV_VAR.toLowerCase()));
		}
	}

	/**
	 * Runs "vagrant up" with the VirtualBox provider, using a progress parser chosen by the
	 * subclass. On failure it classifies the error from vagrant's output or VBox.log. It may clean
	 * stale DHCP servers or pick a new machine name, and retries at most once for each.
	 */
	private static abstract class VagrantUpStep implements ProvisionStep<VagrantEnvironment> {
		private static final String CHE_VM_NAME_FILE = ".che_vm_name";

		private static final String VBOX_LOGFILE = "VBox.log";

		private static final String MACHINE_EXISTS_ERROR_PATTERN = "A VirtualBox machine with the name (.*) already exists";

		private static final String DHCP_OVERLAP_ERROR = "not allowed to overlap";
		private static final String INCOMPATIBLE_DHCP_SETTINGS_ERROR = "incompatible with the DHCP settings";

		private static final String VTX_DISABLED_ERROR = "VT-x is disabled";
		private static final String VTX_NOT_AVAILABLE_ERROR = "VT-x is not available";

		private final Machine.MachineStatus initialStatus;
		/**
		 * The file in the vagrant working directory that persists the VM name across runs; set at
		 * the start of run().
		 */
		private File machineFile;

		public VagrantUpStep(Machine.MachineStatus initialStatus) {
			this.initialStatus = initialStatus;
		}

		/**
		 * The total is the startup work plus the provisioning work; createUpCommand gives
		 * provisioning the share provisioning / total (285 / 435 ≈ 0.655 for
		 * UpFromNotCreatedStep).
		 */
		@Override
		public double getTotalWork() {
			return getStartupWork() + getProvisioningWork();
		}

		protected abstract double getStartupWork();

		protected abstract double getProvisioningWork();

		@Override
		public void run(VagrantEnvironment env, final ProgressMonitor monitor) {
			initializeMachineName(env);

			// Both flags start false, so each recovery kind can happen at most once per run.
			doRun(createUpCommand(env), env, false, false, monitor);
		}

		private UpCommand createUpCommand(final VagrantEnvironment env) {
			// The anonymous UpCommand takes its provisioning progress share and output parser from
			// this step, so every retry builds a fresh command with the same setup.
			UpCommand up = new UpCommand(env.getVagrant()) {
				@Override
				protected SubProgressMonitor createProvisioningProgress(ProgressMonitor monitor) {
					return new SubProgressMonitor(monitor, VagrantUpStep.this.getProvisioningWork() / VagrantUpStep.this.getTotalWork());
				}

				@Override
				protected ProgressParser createProvisioningProgressParser() {
					return VagrantUpStep.this.createProgressParser();
				}
			}.provider("virtualbox");

			return up;
		}

		/**
		 * Reads the persisted name (or the default) and writes it back while exporting it as
		 * CHE_VM_NAME. An I/O failure here is only logged and the up command still runs.
		 */
		private void initializeMachineName(VagrantEnvironment env) {
			machineFile = new File(env.getVagrant().workingDirectory(), CHE_VM_NAME_FILE);
			try {
				setMachineName(env, getMachineName());
			} catch (IOException e) {
				LogManager.get().log(Level.WARNING, "Error during initialization of VirtualBox machine name", e);
			}
		}

		/**
		 * Recursive retry loop. The flags passed down stop the same recovery from running twice,
		 * so the depth is bounded at three executions.
		 */
		private void doRun(Command<?, ?> command, VagrantEnvironment env, boolean dhcpCleanupPerformed, boolean changeVMNamePerformed, ProgressMonitor monitor) {
			try {
				command.exec(monitor);
			} catch (CommandException e) {
				CheRuntimeException vagrantError = analyzeVagrantError(env, e);

				// The share of the monitor not yet used. For example, at 0.4 used, 0.6 remains:
				// 0.12 goes to cleanup and 0.48 to the retry.
				double progress = 1 - monitor.getProgress();
				boolean retry = false;

				// Check if DHCP server conflicts with vboxnet
				if (!dhcpCleanupPerformed && vagrantError instanceof CheVagrantDhcpConflictException) {
					dhcpCleanupPerformed = true;
					retry = handleDhcpConflict(env, new SubProgressMonitor(monitor, 0.2 * progress));
				}

				// Handle machine name conflicts
				if (!changeVMNamePerformed && vagrantError instanceof CheVirtualBoxMachineExistsException) {
					changeVMNamePerformed = true;
					retry = handleConflictingVM(env, new SubProgressMonitor(monitor, 0.2 * progress));
				}

				if (retry) {
					doRun(createUpCommand(env), env, dhcpCleanupPerformed, changeVMNamePerformed, new SubProgressMonitor(monitor, 0.8 * progress));
				} else {
					// An exception thrown from this catch block is not caught by the sibling catch
					// below, so classified errors and retry failures reach the caller unwrapped.
					// Only non-CommandException failures from exec are wrapped.
					throw vagrantError;
				}
			} catch (Exception e) {
				throw new CheRuntimeException("Failed to start Che virtual machine", e);
			}
		}

		/**
		 * Picks the first unused machine name, exports and persists it, and asks for a retry when
		 * the name is non-empty. The warning is shown even when no retry follows.
		 */
		private boolean handleConflictingVM(VagrantEnvironment env, SubProgressMonitor monitor) {
			boolean retry;
			try {
				String newMachineName = findUsableMachineName(env, monitor);
				setMachineName(env, newMachineName);
				retry = !StringUtils.isNullOrEmpty(newMachineName);
			} catch (Exception e1) {
				throw new CheRuntimeException("Failed to prepare Che virtual machine environment - error during machine name configuration", e1);
			}
			env.showMessage(MessageType.WARNING, "Sorry, it''ll take a bit longer. An incompatible VirtualBox machine has been found. I''ll create a new one and try again.");
			return retry;
		}

		/**
		 * Removes dangling DHCP servers and asks for a retry only if at least one was found; the
		 * warning is shown either way.
		 */
		private static boolean handleDhcpConflict(VagrantEnvironment env, ProgressMonitor monitor) {
			try {
				boolean retry = cleanupDhcp(env, monitor);
				env.showMessage(MessageType.WARNING, "Sorry, it''ll take a bit longer. Some old VirtualBox DHCP configurations conflicted with the setup."
						+ "I''ve cleaned them up and will try again.");
				return retry;
			} catch (Exception e1) {
				throw new CheRuntimeException("Failed to prepare Che virtual machine environment - error cleaning up VM DHCP servers", e1);
			}
		}

		/**
		 * The file is deleted before writing so only the new name is stored; getMachineName reads
		 * just the first line back.
		 */
		private void setMachineName(VagrantEnvironment env, String machineName) throws IOException {
			env.getVagrant().env("CHE_VM_NAME", machineName);

			// Make sure we persist the machine name
			machineFile.delete();
			Files.write(machineFile.toPath(), machineName.getBytes());
		}

		/**
		 * Any failure, such as a missing or empty file, falls back to the default name.
		 */
		private String getMachineName() {
			try {
				return Files.readAllLines(machineFile.toPath(), Charset.forName("UTF-8")).get(0);
			} catch (Exception e) {
				LogManager.get().log(Level.FINE, "Failed to read VirtualBox machine name", e);
				return DEFAULT_VM_NAME;
			}
		}

		private static String findUsableMachineName(VagrantEnvironment env, ProgressMonitor monitor) throws IOException, InterruptedException {
			List<VirtualBoxVM> vms = env.getVboxManage().list().vms().exec(monitor);
			List<String> vmNames = extractMachineNames(vms);

			// Tries the default name, then the default name with "-1", "-2", and so on. For
			// example, if VirtualBox lists the default name and its "-1" variant, the result ends
			// in "-2".
			int index = 1;
			String machineName = DEFAULT_VM_NAME;
			while (vmNames.contains(machineName)) {
				machineName = DEFAULT_VM_NAME + "-" + index;
				index++;
			}

			LogManager.get().log(Level.FINE, "Using {0} as VirtualBox machine name", machineName);
			return machineName;
		}

		private static List<String> extractMachineNames(List<VirtualBoxVM> vms) {
			List<String> machineNames = new ArrayList<>();
			for (VirtualBoxVM vm : vms) {
				machineNames.add(vm.getName());
			}
			return machineNames;
		}

		/**
		 * Lists host-only interfaces and DHCP servers (a quarter of the monitor each) and spends
		 * the last half checking each server. Servers that no host-only interface with the same
		 * network name covers are removed. Returns true once any server was judged dangling, even
		 * if its removal failed, since removeDhcpServer only logs errors.
		 */
		private static boolean cleanupDhcp(VagrantEnvironment env,
				ProgressMonitor monitor) throws IOException, InterruptedException {
			List<VirtualBoxHostOnlyIf> hostOnlyIfs = env.getVboxManage().list().hostOnlyIfs().exec(new SubProgressMonitor(monitor, 0.25));
			List<VirtualBoxDhcpServer> dhcpServers = env.getVboxManage().list().dhcpServers().exec(new SubProgressMonitor(monitor, 0.25));

			SubProgressMonitor danglingProgress = new SubProgressMonitor(monitor, 0.5);

			int count = 0;
			boolean cleanedUp = false;
			for (VirtualBoxDhcpServer dhcpServer : dhcpServers) {
				double done = danglingProgress.getProgress();
				double remaining = 1 - done;
				// One over the number of servers not yet visited; with 4 servers the first gets
				// 1/4 of the unworked share, and the last gets all that remains.
				double todoFraction = 1d / (dhcpServers.size() - count);
				count++;

				boolean isDangling = isDangling(hostOnlyIfs, dhcpServer, danglingProgress, done + 0.25 * todoFraction * remaining);

				if (isDangling) {
					cleanedUp = true;
					removeDhcpServer(env, dhcpServer, new SubProgressMonitor(danglingProgress, todoFraction * remaining));
				}
			}

			return cleanedUp;
		}

		/**
		 * A server is dangling unless some host-only interface has the same network name and a
		 * matching network; a matching interface records matchWorked on the progress monitor.
		 */
		private static boolean isDangling(List<VirtualBoxHostOnlyIf> hostOnlyIfs, VirtualBoxDhcpServer dhcpServer, SubProgressMonitor danglingProgress, double matchWorked) {
			boolean isDangling = true;

			String networkName = dhcpServer.getNetworkName();
			for (VirtualBoxHostOnlyIf hostOnlyIf : hostOnlyIfs) {
				if (!networkName.equals(hostOnlyIf.getVboxNetworkName())) {
					continue;
				}

				String dhcpIp = dhcpServer.getLowerIPAddress();
				String dhcpMask = dhcpServer.getNetworkMask();

				String hostIp = hostOnlyIf.getIpAddress();
				String hostMask = hostOnlyIf.getNetworkMask();

				if (networkMatches(dhcpIp, dhcpMask, hostIp, hostMask)) {
					danglingProgress.workDone(matchWorked);
					isDangling = false;
					break;
				}
			}

			return isDangling;
		}

		/**
		 * Errors are logged and swallowed so one failed removal does not stop the others. The
		 * monitor is always completed.
		 */
		private static void removeDhcpServer(VagrantEnvironment env, VirtualBoxDhcpServer dhcpServer, ProgressMonitor monitor) {
			try {
				env.getVboxManage().dhcpServer().remove().netName(dhcpServer.getNetworkName()).exec(monitor);
			} catch (Exception e) {
				LogManager.get().log(Level.SEVERE, "Failed to remove dhcpserver {0}", dhcpServer.getNetworkName(), e);
			} finally {
				monitor.workDone(1);
				monitor.done();
			}
		}

		private static boolean networkMatches(String dhcpIp, String dhcpMask, String hostIp, String hostMask) {
			try {
				InetAddress dhcpInetAddr = InetAddress.getByName(dhcpIp);
				InetAddress dhcpInetMask = InetAddress.getByName(dhcpMask);
				byte[] dhcpNetwork = dhcpInetAddr.getAddress();
				byte[] dhcpMaskBytes = dhcpInetMask.getAddress();

				InetAddress hostInetAddr = InetAddress.getByName(hostIp);
				InetAddress hostInetMask = InetAddress.getByName(hostMask);
				byte[] hostNetwork = hostInetAddr.getAddress();
				byte[] hostMaskBytes = hostInetMask.getAddress();

				// Compares each address masked by its own mask; any byte that differs means a
				// different network or a wider DHCP range.
				for (int i = 0; i < dhcpNetwork.length; i++) {
					if ((dhcpNetwork[i] & dhcpMaskBytes[i]) != (hostNetwork[i] & hostMaskBytes[i])) {
						// Dhcp server is less specific than or completely different from host network in
						// at least one byte
						return false;
					}
				}

				// Every bit set in the DHCP mask must also be set in the host mask, so a longer
				// DHCP mask is rejected.
				for (int i = 0; i < dhcpMaskBytes.length; i++) {
					if ((dhcpMaskBytes[i] | hostMaskBytes[i]) != hostMaskBytes[i]) {
						// Dhcp server is more specific in at least one byte
						return false;
					}
				}

				// Dhcp server is not less specific (superset of the host network) and not more specific
				// (subset) => matches the host network
				return true;
			} catch (UnknownHostException e) {
				return false;
			}
		}

		/**
		 * Tries vagrant's reported error text first, then the VM's VBox.log, and falls back to a
		 * generic CheVagrantException. The command exception becomes the cause when the result has
		 * none. For a CheVagrantException result, the VM's .log files are attached.
		 */
		private static CheRuntimeException analyzeVagrantError(VagrantEnvironment env, CommandException e) {
			File logFolder = getLogFolder(env);

			// Vagrant failed, see if we can identify the error cause
			CheRuntimeException error = analyzeVagrantError(e.getError());
			// The log folder is looked up before classification because it is needed both for
			// VBox.log and for attaching logs.
			if (error == null && logFolder != null) {
				// Check VBox.log if vagrant didn't report real error data
				File vboxLog = new File(logFolder, VBOX_LOGFILE);
				if (vboxLog.exists()) {
					error = analyzeVagrantError(vboxLog);
				}
			}

			if (error == null) {
				error = new CheVagrantException("Failed to start Che virtual machine", e);
			} else if (error.getCause() == null) {
				error.initCause(e);
			}

			// instanceof also admits subclasses of CheVagrantException.
			if (logFolder != null && error instanceof CheVagrantException) {
				CheVagrantException vagrantException = (CheVagrantException) error;

				addLogs(vagrantException, logFolder);
			}

			return error;
		}

		/**
		 * Collects the files ending in ".log" (case-insensitive) from the folder; a folder that
		 * cannot be listed or has no logs leaves the exception unchanged.
		 */
		private static void addLogs(CheVagrantException vagrantException, File logFolder) {
			List<File> logFiles = new ArrayList<>();
			File[] logFolderFiles = logFolder.listFiles();
			if (logFolderFiles != null) {
				for (File file : logFolderFiles) {
					if (file.getName().toLowerCase().endsWith(".log")) {
						logFiles.add(file);
					}
				}
			}

			if (!logFiles.isEmpty()) {
				vagrantException.setLogFiles(logFiles.toArray(new File[logFiles.size()]));
			}
		}

		/**
		 * Resolves the VirtualBox id of the machine in the profile directory, then reads the
		 * "LogFldr" property from its VM info. Returns null when any step fails or the property is
		 * absent.
		 */
		private static File getLogFolder(VagrantEnvironment env) {
			File logFolder = null;
			try {
				// Get log folder from vboxmanage
				String virtualBoxId = env.getVagrant().virtualBoxProvider().id().path(env.getVagrantProfileDir()).exec(null);
				VirtualBoxVM machineInfo = env.getVboxManage().showVmInfo().name(virtualBoxId).exec(null);
				Object folderProperty = machineInfo.getProperties().get("LogFldr");
				if (folderProperty != null) {
					logFolder = new File(folderProperty.toString());
				}
			} catch (Exception ex) {
				LogManager.get().log(Level.SEVERE, "Failed to determine log location for machine at ''{0}''", env.getVagrantProfileDir(), ex);
			}

			return logFolder;
		}

		/**
		 * Reading errors are logged and yield null, which the caller treats like an unrecognised
		 * error.
		 */
		private static CheRuntimeException analyzeVagrantError(File vboxLog) {
			try (FileInputStream in = new FileInputStream(vboxLog)) {
				String logText = IOUtils.get().readStringFromStream(in);
				return analyzeVagrantError(logText);
			} catch (Exception ex) {
				LogManager.get().log(Level.SEVERE, "Error reading log file {0}", vboxLog, ex);
			}

			return null;
		}

		/**
		 * Checked in this order: VT-x not available, VT-x disabled, a DHCP conflict (both DHCP
		 * phrases must appear), then an existing machine name. The first hit wins and null means
		 * unrecognised.
		 */
		private static CheRuntimeException analyzeVagrantError(String error) {
			if (error.contains(VagrantUpStep.VTX_NOT_AVAILABLE_ERROR)) {
				// The message is cut to start at the matched phrase, dropping the output before
				// it.
				error = error.substring(error.indexOf(VagrantUpStep.VTX_NOT_AVAILABLE_ERROR));
				return new CheNoHardwareVirtualizationException(error);
			}

			if (error.contains(VagrantUpStep.VTX_DISABLED_ERROR)) {
				error = error.substring(error.indexOf(VagrantUpStep.VTX_DISABLED_ERROR));
				return new CheNoHardwareVirtualizationException(error);
			}

			if (error.contains(VagrantUpStep.INCOMPATIBLE_DHCP_SETTINGS_ERROR)) {
				if (error.contains(VagrantUpStep.DHCP_OVERLAP_ERROR)) {
					return new CheVagrantDhcpConflictException(error);
				}
			}

			// Multiline and case-insensitive, so the phrase can sit on any line of the output; the
			// exception message is only the matched text.
			Matcher machineExistsMatcher = Pattern.compile(VagrantUpStep.MACHINE_EXISTS_ERROR_PATTERN, Pattern.MULTILINE | Pattern.CASE_INSENSITIVE).matcher(error);
			if (machineExistsMatcher.find()) {
				error = machineExistsMatcher.group();
				return new CheVirtualBoxMachineExistsException(error);
			}

			return null;
		}

		protected abstract ProgressParser createProgressParser();

		/**
		 * Runs when the known machine is in the expected status, or when there is no machine and
		 * the expected status is NOT_CREATED; && binds tighter than ||.
		 */
		@Override
		public boolean isNeeded(VagrantEnvironment env) {
			Machine cheMachine = env.getCheMachine();
			return cheMachine != null && cheMachine.getStatus() == initialStatus || cheMachine == null && initialStatus == Machine.MachineStatus.NOT_CREATED;
		}
	}

	/**
	 * Brings up a machine that does not exist yet, using the full provisioning progress parser.
	 */
	private static class UpFromNotCreatedStep extends VagrantUpStep {
		public UpFromNotCreatedStep() {
			super(Machine.MachineStatus.NOT_CREATED);
		}

		@Override
		protected double getStartupWork() {
			// 2:30 m as baseline
			return 150d;
		}

		@Override
		protected double getProvisioningWork() {
			// 4:45 m
			return 285d;
		}

		@Override
		protected ProgressParser createProgressParser() {
			return createUpFromNotCreatedProgress();
		}

		/**
		 * This override also accepts any existing machine that is not running, so the only skip is
		 * a running machine.
		 */
		@Override
		public boolean isNeeded(VagrantEnvironment env) {
			Machine cheMachine = env.getCheMachine();
			return cheMachine == null || cheMachine.getStatus() != Machine.MachineStatus.RUNNING;
		}
	}

	/**
	 * Each call returns a new parser, so state such as the boot line count is not shared between
	 * runs.
	 */
	public static ExpectedOutputProgress createUpFromNotCreatedProgress() {
		return new UpFromNotCreatedProgress();
	}


	/**
	 * Turns docker pull output for one image into a progress fraction between offset and offset +
	 * total. The download and extraction of every layer each count for half. Unknown layer sizes
	 * are estimated until a progress line reports the real size.
	 */
	private static class DockerPullExpectation implements ExpectedOutputProgress.MultiExpectation {
		private static final String STATUS_LINE = "status:";

		private static final String UNIT_GIGABYTE = "GB";
		private static final String UNIT_MEGABYTE = "MB";
		private static final String UNIT_KILOBYTE = "kB";

		private static final String ACTION_PULL = "Pull";
		private static final String ACTION_DOWNLOAD = "Download";
		private static final String ACTION_EXTRACTING = "Extracting";
		private static final String ACTION_DOWNLOADING = "Downloading";

		private static final Pattern PULL_IMAGE_PATTERN = Pattern.compile(".*\\b(\\w+): Pulling from (.*)$");
		private static final Pattern PULL_START_PATTERN = Pattern.compile(".*\\b(\\w+): Pulling fs layer.*");
		private static final Pattern ACTION_COMPLETE_PATTERN = Pattern.compile(".*\\b(\\w+): (" + ACTION_DOWNLOAD + "|" + ACTION_PULL + ") complete");
		private static final Pattern PROGRESS_PATTERN = Pattern.compile(".*\\b(\\w+):\\s+(" + ACTION_DOWNLOADING + "|" + ACTION_EXTRACTING + ")\\s+([0-9.]+)\\s+([kMG]?B)/([0-9.]+)\\s+([kMG]?B).*");

		/**
		 * 5 × 1024 × 1024 × 100 = 524,288,000 bytes, assumed per layer until the first progress
		 * line for that layer gives its size.
		 */
		private static final double ESTIMATED_SIZE = 5 * 1024 * 1024 * 100d;

		/**
		 * Keyed by layer id. layerSizes holds the real size once seen, and layerProgress the bytes
		 * last reported for the layer's current phase.
		 */
		private Map<String, Double> layerSizes = new HashMap<String, Double>();
		private Map<String, Double> layerProgress = new HashMap<String, Double>();

		/**
		 * totalSize sums the estimated and real layer sizes; downloaded and extracted accumulate
		 * only increases, so progress never moves backwards.
		 */
		private long totalSize;
		private long downloaded;
		private long extracted;

		private final double offset;
		private final double total;
		private Matcher startMatcher;
		private Matcher actionCompleteMatcher;
		private Matcher progressMatcher;
		private final String expectedImage;
		private boolean started;

		public DockerPullExpectation(double offset, double total, String expectedImage) {
			this.offset = offset;
			this.total = total;
			// Matchers are reused across lines through reset, so one instance must not be fed
			// lines from two threads at once.
			this.startMatcher = PULL_START_PATTERN.matcher("");
			this.progressMatcher = PROGRESS_PATTERN.matcher("");
			this.actionCompleteMatcher = ACTION_COMPLETE_PATTERN.matcher("");
			this.expectedImage = expectedImage;
		}

		/**
		 * Before the expected image's "Pulling from" line has been seen through cancel(), every
		 * line is unmatched. Progress and completion lines return a new fraction, and a "Pulling
		 * fs layer" line only grows the estimate. Lines that fail to parse, for example a bad
		 * number, are logged and skipped.
		 */
		@Override
		public double progress(String line) {
			if (!started && expectedImage != null) {
				return UNMATCHED_PROGRESS;
			}

			try {
				if (this.progressMatcher.reset(line).matches()) {
					return handleProgressLine();
				} else if (this.actionCompleteMatcher.reset(line).matches()) {
					return handleActionCompleteLine();
				} else if (this.startMatcher.reset(line).matches()) {
					handlePullStart();
				}
			} catch (Exception ex) {
				LogManager.get().log(Level.FINER, "Skipping unparseable line: {0}", line, ex);
			}

			return UNMATCHED_PROGRESS;
		}

		private void handlePullStart() {
			String id = this.startMatcher.group(1);

			// Adds the estimate only for a layer whose real size is not yet known, so repeated
			// start lines for a sized layer do not inflate the total.
			if (!this.layerSizes.containsKey(id)) {
				// add estimated layer size
				this.totalSize += ESTIMATED_SIZE;
			}
		}

		/**
		 * Credits whatever the layer's progress lines had not yet reported. For a 100 MB layer
		 * last seen at 60 MB, 40 MB is added, and a layer with no progress lines gets its whole
		 * estimated size.
		 */
		private double handleActionCompleteLine() {
			String id = this.actionCompleteMatcher.group(1);
			String action = this.actionCompleteMatcher.group(2);

			// Remaining work is full layer size minus currently counted progress
			double layerSize = this.layerSizes.containsKey(id) ? this.layerSizes.get(id) : ESTIMATED_SIZE;
			double layerDone = this.layerProgress.containsKey(id) ? this.layerProgress.get(id) : 0; // no reporting done -> all still to do

			double layerProgress = layerSize - layerDone;

			if (ACTION_DOWNLOAD.equals(action)) {
				this.downloaded += layerProgress;

				// Reset to 0 so the layer's extraction progress, which starts from zero, is
				// counted in full.
				this.layerProgress.put(id, 0d);
			} else if (ACTION_PULL.equals(action)) {
				this.extracted += layerProgress;

				this.layerProgress.put(id, 0d);
			}

			return totalProgress();
		}

		private double handleProgressLine() {
			String id = this.progressMatcher.group(1);
			String op = this.progressMatcher.group(2);
			String done = this.progressMatcher.group(3);
			String doneUnit = this.progressMatcher.group(4);
			String todo = this.progressMatcher.group(5);
			String todoUnit = this.progressMatcher.group(6);

			// On a layer's first progress line the estimate is replaced by the real size. For
			// example, "Downloading 10 MB/100 MB" adds 104,857,600 − 524,288,000 to totalSize.
			if (!this.layerSizes.containsKey(id)) {
				double size = toBytes(todo, todoUnit);
				// substitute estimated layer size with actual layer size
				this.totalSize += size - ESTIMATED_SIZE;

				this.layerSizes.put(id, size);
			}

			// layer completed last time we got info on it
			double previousDoneBytes = this.layerProgress.containsKey(id) ? this.layerProgress.get(id) : 0;

			// currently done plus total
			double doneBytes = toBytes(done, doneUnit);

			// only count the newly done difference
			double delta = Math.max(0, doneBytes - previousDoneBytes);

			if (ACTION_DOWNLOADING.equalsIgnoreCase(op)) {
				this.downloaded += delta;

				this.layerProgress.put(id, doneBytes);
			} else if (ACTION_EXTRACTING.equalsIgnoreCase(op)) {
				this.extracted += delta;

				this.layerProgress.put(id, doneBytes);
			}

			return totalProgress();
		}

		/**
		 * For example, with offset 0.27, total 0.63, and 10 MB downloaded of a single 100 MB
		 * layer: 0.27 + 10,485,760 / 209,715,200 × 0.63 = 0.2985.
		 */
		private double totalProgress() {
			return this.offset + ((this.downloaded + this.extracted) / (2 * ((double) this.totalSize))) * this.total;
		}

		/**
		 * Binary units, matched case-insensitively, and any other unit such as "B" keeps factor 1.
		 * For example, "1.5" with "MB" gives round(1.5 × 1,048,576) = 1,572,864.
		 */
		private static long toBytes(String count, String unit) {
			long factor = 1;
			if (UNIT_KILOBYTE.equalsIgnoreCase(unit)) {
				factor = 1024;
			} else if (UNIT_MEGABYTE.equalsIgnoreCase(unit)) {
				factor = 1024 * 1024;
			} else if (UNIT_GIGABYTE.equalsIgnoreCase(unit)) {
				factor = 1024 * 1024 * 1024;
			}

			return Math.round(Double.parseDouble(count)  * factor);
		}

		/**
		 * Never completes by itself; the expectation ends only when cancel() returns true.
		 */
		@Override
		public boolean done() {
			return false;
		}

		/**
		 * Before the pull starts, a "Pulling from" line for another image cancels this
		 * expectation, and one for the expected image starts it. Once started, a line containing
		 * "status:" and the expected image name as a whole word ends it.
		 */
		@Override
		public boolean cancel(String line) {
			if (this.expectedImage != null && !started) {
				Matcher matcher = PULL_IMAGE_PATTERN.matcher(line);

				if (matcher.matches()) {
					String image = matcher.group(2);
					if (image.equals(this.expectedImage)) {
						started = true;
						return false;
					} else {
						return true;
					}
				}
			}

			boolean completedLine = line.toLowerCase().contains(STATUS_LINE);
			if (completedLine && started && (this.expectedImage == null || Pattern.compile("\\b" + Pattern.quote(this.expectedImage) + "\\b").matcher(line).find())) {
				return completedLine;
			} else {
				return false;
			}
		}
	}
}
