/*
 * Installs missing dependencies on OS X by mounting each disk image, running the platform
 * installer on its .pkg inside one generated shell script, and unmounting afterwards; it also
 * detects existing installations. Detection runs each dependency through its InstallationFinder
 * and stores the executable and version on the dependency. Installation builds one
 * ImageInstallationHelper per missing dependency, and performInstall then copies the bundled
 * script, gives each package its own exit code, follows each install log into a share of the
 * progress monitor, and maps a non-zero exit back to the failing helper. Mount points held by
 * helpers are unmounted on success and on each failure path.
 */
package de.ixveza.eclipse.launcher.che.install.impl.osx;

import de.ixveza.eclipse.launcher.che.exception.CheBrokenDependencyException;
import de.ixveza.eclipse.launcher.che.exception.CheDependencyCommandException;
import de.ixveza.eclipse.launcher.che.exception.CheDependencyInstallationException;
import de.ixveza.eclipse.launcher.che.install.CheDependency;
import de.ixveza.eclipse.launcher.che.install.InstallationFinder;
import de.ixveza.eclipse.launcher.che.install.ProgressParser;
import de.ixveza.eclipse.launcher.che.install.impl.AbstractCheDependencyInstaller;
import de.ixveza.eclipse.launcher.core.utils.ResourceUtils;
import de.ixveza.eclipse.launcher.utils.LogManager;
import de.ixveza.eclipse.launcher.utils.ProcessBuilder;
import de.ixveza.eclipse.launcher.utils.ProgressMonitor;
import de.ixveza.eclipse.launcher.utils.StringUtils;
import de.ixveza.eclipse.launcher.utils.SubProgressMonitor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.logging.Level;

/**
 * Installs Che dependencies on OSX. The user will be asked for an authorization to do that, since
 * we use OSX {@code installer} command to install Che dependencies.
 *
 */
public class OSXCheDependencyInstaller extends AbstractCheDependencyInstaller {
	
	/**
	 * Resource path of the script that is copied to disk, made executable and run with the
	 * generated shell command as its single argument.
	 */
	private static final String OSX_CHE_DEPENDENCY_INSTALLER_LOCATION = "/de/ixveza/eclipse/launcher/utils/osxCheDependencyInstaller";
	private static final String AUTHORIZATION_DIALOG_APPLICATION_NAME = "Ixveza Eclipse Che Dependency Installer";
	
	/**
	 * Preferred mount points; if a directory already exists at one, a timestamped sibling path is
	 * used instead.
	 */
	private static final String MOUNTPOINT_VB = "/Volumes/VirtualBox/";
	private static final String MOUNTPOINT_VAGRANT = "/Volumes/Vagrant/";
	/**
	 * Prefixes for the temp files that each package installer writes its verbose progress output
	 * to.
	 */
	private static final String LOGFILE_VB = "installationLogVirtualBox";
	private static final String LOGFILE_VAGRANT = "installationLogVagrant";
	/**
	 * One stateless parser shared by all helpers, matching lines like "installer:%5.00".
	 */
	private static final ProgressParser PROGRESS_PARSER = new InstallerProgressParser();

    /**
     * Filled in the constructor with one finder for VIRTUALBOX and one for VAGRANT; detection
     * looks each dependency's finder up by its identifier.
     */
    private Map<CheDependency.Identifier, InstallationFinder> installationFinders = new EnumMap<>(CheDependency.Identifier.class);

	public OSXCheDependencyInstaller() {
		this.installationFinders.put(CheDependency.Identifier.VIRTUALBOX, new OSXVirtualBoxInstallationFinder());
		this.installationFinders.put(CheDependency.Identifier.VAGRANT, new OSXVagrantInstallationFinder());
	}

    /**
     * Resets the monitor to zero, then fills in executable and version on the given dependencies
     * in place and returns the same list.
     */
    @Override
    public List<CheDependency> detectExistingDependencyInstallations(List<CheDependency> dependenciesToInstall, ProgressMonitor monitor)
            throws CheDependencyInstallationException {
        monitor.setCurrentTaskName("Searching for already installed Che dependencies ...");
        monitor.workDone(0.0);
        detectDependencyInstallations(dependenciesToInstall, monitor);
        return dependenciesToInstall;
    }

    /**
     * Runs the same detection as detectExistingDependencyInstallations, so after an install the
     * newly placed executables and their versions are picked up.
     */
    @Override
    public List<CheDependency> setRecentlyInstalledDependencyExecutable(List<CheDependency> dependenciesToInstall, ProgressMonitor monitor)
            throws CheDependencyInstallationException {
        monitor.setCurrentTaskName("Resolving executables of recently installed Che dependencies ...");
        monitor.workDone(0.0);
        detectDependencyInstallations(dependenciesToInstall, monitor);
        return dependenciesToInstall;
    }

    private void detectDependencyInstallations(List<CheDependency> dependenciesToInstall, ProgressMonitor monitor) throws CheDependencyInstallationException {
        int finishedDependencies = 0;
        for (CheDependency cheDependency : dependenciesToInstall) {
            InstallationFinder installationFinder = this.installationFinders.get(cheDependency.getIdentifier());
            try {
                // A null executable means the dependency is not installed, so the version is only
                // asked for when one was found.
                cheDependency.setExecutable(installationFinder.findExecutable());
                if (cheDependency.getExecutable() != null) {
                    cheDependency.setCurrentVersion(installationFinder.determineInstalledVersion(cheDependency.getExecutable()));
                }
                finishedDependencies++;
                // Progress is the share of dependencies handled so far: with two dependencies it
                // goes 0.5, then 1.0.
                monitor.workDone(((double) finishedDependencies / dependenciesToInstall.size()));
            } catch (CheDependencyCommandException e) {
                throw new CheBrokenDependencyException("Broken Eclipse Che dependency", cheDependency, e);
            } catch (Exception e) {
                throw new CheDependencyInstallationException("Problem while testing for existing installations of Che dependencies.", e);
            }
        }
    }

    @Override
	public void checkHardwareVirtualization() {
    }

	@Override
	public void installCheDependencies(List<CheDependency> dependencies, ProgressMonitor monitor) throws CheDependencyInstallationException {
		monitor.setCurrentTaskName("Installing Che dependencies ...");
		monitor.workDone(0.0);
		// The helpers listed here own the mounted images, so every exit path below unmounts from
		// this list, including images mounted before a later one failed.
		List<ImageInstallationHelper> installers = new ArrayList<>();
		try {
			for (CheDependency cheDependency : dependencies) {
			    // Dependencies that already have an executable are skipped inside
			    // checkAndAddInstaller; identifiers other than these two are only logged.
			    switch (cheDependency.getIdentifier()) {
			    case VIRTUALBOX:
                    checkAndAddInstaller(installers, cheDependency.getIdentifier().label, cheDependency, LOGFILE_VB, MOUNTPOINT_VB);
			        break;
			    case VAGRANT:
	                checkAndAddInstaller(installers, cheDependency.getIdentifier().label, cheDependency, LOGFILE_VAGRANT, MOUNTPOINT_VAGRANT);
			        break;
			    default:
			        LogManager.get().log(Level.WARNING, "Skipping unsupported dependency {0}", cheDependency.getIdentifier());
			    }
			}
			
			if (!installers.isEmpty()) {
				performInstall(PROGRESS_PARSER, monitor, installers.toArray(new ImageInstallationHelper[installers.size()]));
			} else {
				LogManager.get().log(Level.FINE, "All Che dependencies were already installed. Will install no more dependencies.");
			}

			unmountImageFiles(installers);
		} catch (IOException | InterruptedException e) {
			CheDependencyInstallationException cdiEx = new CheDependencyInstallationException("Could not install Che dependencies.", e);
			try {
				unmountImageFiles(installers);
			} catch (CheDependencyInstallationException e2) {
				cdiEx.addSuppressed(e2);
			}
			throw cdiEx;
		} catch (CheDependencyInstallationException | RuntimeException e) {
			try {
				unmountImageFiles(installers);
			} catch (CheDependencyInstallationException e2) {
				e.addSuppressed(e2);
			}
			throw e;
		}
	}

	/**
	 * Stops at the first unmount that fails and throws, leaving the mount points after it in the
	 * list untouched.
	 */
	private static void unmountImageFiles(List<ImageInstallationHelper> installers) throws CheDependencyInstallationException {
		for (ImageInstallationHelper installer : installers) {
			try {
				unmountImageFile(installer.getMountpoint());
			} catch (Exception e) {
				throw new CheDependencyInstallationException("Could not unmount all installation volumes.", e);
			}
		}
	}

	/**
	 * Mounts the image of a dependency with no executable and records a helper for it; installed
	 * dependencies add nothing.
	 */
	private static void checkAndAddInstaller(List<ImageInstallationHelper> installers, String applicationName, CheDependency dependency, String logFileName, String mountPoint) throws IOException, InterruptedException {
		if (dependency.getExecutable() == null) {
			String unusedMountPoint = mountPoint;
			if (new File(mountPoint).isDirectory()) {
				// Example: if "/Volumes/VirtualBox/" exists, the image goes to
				// "/Volumes/VirtualBox" followed by the current milliseconds and "/".
				unusedMountPoint = (mountPoint.endsWith("/") ? mountPoint.substring(0, mountPoint.length() - 1) : mountPoint) + System.currentTimeMillis() + "/";
			}

			mountImageFile(dependency.getInstallationFile(), unusedMountPoint);

			ImageInstallationHelper imageInstaller;
			// The helper is not yet in the list, so the outer cleanup would not see this mount; a
			// failure here unmounts it before rethrowing.
			try {
				File pkg = findPKG(new File(unusedMountPoint));

				imageInstaller = new ImageInstallationHelper(Files.createTempFile(logFileName, ".tmp").toFile(),
						pkg, unusedMountPoint, applicationName);
			} catch (IOException | RuntimeException e) {
				try {
					unmountImageFile(unusedMountPoint);
				} catch (IOException | InterruptedException e2) {
					e.addSuppressed(e2);
				}
				throw e;
			}
			installers.add(imageInstaller);
		} else {
			LogManager.get().log(Level.FINER, "Skipping install of {0} due to shouldInstall is false.", dependency.getIdentifier());
		}
	}

	/**
	 * A mount point that is not a directory is taken as never mounted and skipped, which lets
	 * cleanup run over every helper safely after partial failures.
	 */
	private static void unmountImageFile(String mountpoint) throws IOException, InterruptedException {
		if (new File(mountpoint).isDirectory()) {
			LogManager.get().log(Level.FINER, "Unmounting {0}.", mountpoint);
			ProcessBuilder pb = new ProcessBuilder();
			
			pb.command("/usr/bin/hdiutil");
			pb.args("unmount", mountpoint);
			
			executeAndWaitFor(pb);

			LogManager.get().log(Level.FINER, "Successfully unmounted {0}.", mountpoint);
		} else {
			LogManager.get().log(Level.FINER, "Skipped unmounting of {0} since it seems like it has never been mounted.", mountpoint);
		}
	}

	private static void mountImageFile(File imageFile, String mountpoint) throws IOException, InterruptedException {
		LogManager.get().log(Level.FINER, "Mounting {0} to mountpoint {1}.", imageFile.getAbsolutePath(), mountpoint);
		
		ProcessBuilder pb = new ProcessBuilder();
		pb.command("/usr/bin/hdiutil");
		// -nobrowse keeps the volume out of the Finder, and -mountpoint places it at the chosen
		// path instead of a default one.
		pb.args("attach","-nobrowse",imageFile.getAbsolutePath(),"-mountpoint",mountpoint);
		
		int exitCode = executeAndWaitFor(pb);
		// A failed attach throws, so no helper is created for an image that was never mounted.
		if (exitCode != 0) {
			throw new IOException("Could not mount " + imageFile.getAbsolutePath() + ", hdiutil exited with code " + exitCode);
		}

		LogManager.get().log(Level.FINER, "Successfully mounted {0} to mountpoint {1}.", imageFile.getAbsolutePath(), mountpoint);
	}

	/**
	 * Blocks until the process exits and returns its exit code.
	 */
	private static int executeAndWaitFor(ProcessBuilder pb) throws IOException, InterruptedException {
		Process process = pb.exec();
		
		return process.waitFor();
	}

	/**
	 * Only direct children whose names end in ".pkg" count; zero or several matches throw, since
	 * the install needs exactly one package per image.
	 */
	private static File findPKG(File root) {
		File[] pkgs = root.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".pkg");
			}
		});

		if (pkgs.length != 1) {
			throw new IllegalArgumentException("Could not find a unique .pkg file inside " + root.getAbsolutePath());
		}

		return pkgs[0];
	}

	/**
	 * Order matters: building the command assigns each helper its exit code, which handleErrorCode
	 * relies on, and monitoring starts before the script runs so each log parser is running when
	 * its installer begins writing. Cleanup runs in finally, so logs, the script and the monitors
	 * are released on failures too.
	 */
	private void performInstall(ProgressParser parser, ProgressMonitor monitor, ImageInstallationHelper... installers)
			throws IOException, InterruptedException, CheDependencyInstallationException {
		File tmpInstallationScript = prepareAppleScript();

		List<ProgressMonitor> subMonitors = new ArrayList<>();
		try {
			String shellCommand = createShellCommand(installers);

			ProcessBuilder pb = new ProcessBuilder();
			pb.command(tmpInstallationScript.getAbsolutePath());
			pb.args(shellCommand);

			for (ImageInstallationHelper installer : installers) {
				// Each helper gets an equal share of the parent monitor: with two helpers each
				// sub-monitor covers 0.5.
				SubProgressMonitor subMonitor = new SubProgressMonitor(monitor, 1.0 / installers.length);
				subMonitors.add(subMonitor);
				installer.monitor(parser, subMonitor);
			}

			Process process = pb.exec();
			// Waits for the whole script, which runs all packages one after another.
			process.waitFor();

			// Standard error is read only after exit and is added to the log and exception
			// messages.
			String error = processErrorStream(process);

			handleErrorCode(process, error, installers);
		} finally {
			cleanup(tmpInstallationScript, subMonitors, installers);
		}
	}

	/**
	 * Check the process' exit code for anomalies. Try to find the responsible {@link ImageInstallationHelper} for the
	 * exit value and throw an exception with a descriptive message.
	 * 
	 * @param process the executed process
	 * @param error the process' error output if available
	 * @param installers all installers that were to be run
	 * @throws CheDependencyInstallationException if the process did not exit with code 0
	 */
	private static void handleErrorCode(Process process, String error, ImageInstallationHelper... installers) throws CheDependencyInstallationException {
		// Exit code k belongs to the k-th helper, as numbered by createShellCommand: if the second
		// package fails the script exits with 2 and the second helper is named. A non-zero code
		// that matches no helper gets the general script failure message.
		if (process.exitValue() != 0) {
			for (ImageInstallationHelper installer : installers) {
				if (installer.getProblemExitStatus().equals(process.exitValue())) {
					LogManager.get().log(Level.WARNING, "Could not install {0}, process exited with error code {1}{2}.", installer.getApplicationName(), process.exitValue(), StringUtils.isNullOrEmpty(error) ? "" : " and message " + error);

					throw new CheDependencyInstallationException(MessageFormat.format("Failure while installation of Che Dependency {0} (exit code {1}){2}", installer.getApplicationName(), process.exitValue(),
							StringUtils.isNullOrEmpty(error) ? "" : ": " + error));
				}
			}

			LogManager.get().log(Level.WARNING, "Could not install Che dependencies, process exited with error code {0}{1}.", process.exitValue(), StringUtils.isNullOrEmpty(error) ? "" : " and message " + error);
			throw new CheDependencyInstallationException(MessageFormat.format("Failure while execution of installation script (exit code {0}){1}", process.exitValue(), StringUtils.isNullOrEmpty(error) ? "" : ": " + error));
		}
	}

	/**
	 * Collects standard error line by line with newline separators; empty output gives an empty
	 * string, which callers treat like null.
	 */
	private static String processErrorStream(Process process) {
		String error = null;
		try (Scanner scanner = new Scanner(process.getErrorStream())) {
			StringWriter errorWriter = new StringWriter();
			PrintWriter writer = new PrintWriter(errorWriter);
			
			while(scanner.hasNextLine()) {
				writer.println(scanner.nextLine());
			}

			error = errorWriter.toString();
		}
		return error;
	}

	/**
	 * The script is deleted at once; each started helper's parser gets a runnable that deletes
	 * that helper's log and marks every sub-monitor done.
	 */
	private static void cleanup(File tmpInstallationScript, List<ProgressMonitor> subMonitors, final ImageInstallationHelper... installers) {
		tmpInstallationScript.delete();

		for (final ImageInstallationHelper installer : installers) {
			if (installer.isStarted()) {
				installer.stopMonitor(new Runnable() {

					@Override
					public void run() {
						installer.getLog().delete();
						for (ProgressMonitor monitor : subMonitors) {
							monitor.done();
						}
					}
				});
			}
		}
	}

	/**
	 * Copies the bundled script to the file system and sets its execute bit with chmod, waiting
	 * for chmod to finish before the script is used.
	 */
	private File prepareAppleScript() throws FileNotFoundException, IOException, InterruptedException {
		File installer = ResourceUtils.copyResourceToFileSystem(getClass().getResource(OSX_CHE_DEPENDENCY_INSTALLER_LOCATION), AUTHORIZATION_DIALOG_APPLICATION_NAME);
		Process process = new ProcessBuilder().command("chmod").args("+x", installer.getAbsolutePath()).exec();
		process.waitFor();
		return installer;
	}

	/**
	 * Example for one helper: "if installer -pkg <pkg> -target / -verboseR > <log>; then echo
	 * 'Successfully installed X'; else echo 'Installation of X failed'; exit 1; fi", then "exit
	 * 0;". Codes start at 1 because 0 is kept for overall success, and each failing package exits
	 * at once, so the packages after it are not attempted.
	 */
	private static String createShellCommand(ImageInstallationHelper... installers) {
		int errorCodeCounter = 1;
		StringBuilder command = new StringBuilder();
		for (ImageInstallationHelper installer : installers) {
			if (command.length() > 0) {
				command.append("\n");
			}

			command.append("if installer -pkg ");
			command.append(installer.getPkg().getAbsolutePath());
			command.append(" -target / -verboseR > ");
			command.append(installer.getLog().getAbsolutePath());
			command.append("; then\n echo '");
			command.append(installationSuccessMessage(installer));
			command.append("';\n else\n echo '");
			command.append(installationFailureMessage(installer));
			command.append("';\n exit ");
			command.append(errorCodeCounter);
			command.append(";\n fi ");

			installer.setProblemExitStatus(errorCodeCounter++);
		}

		// Reached only when every package installed, so exit 0 means full success.
		command.append("\nexit 0;");

		return command.toString();
	}

	private static String installationSuccessMessage(ImageInstallationHelper installer) {
		return "Successfully installed " + installer.getApplicationName();
	}

	private static String installationFailureMessage(ImageInstallationHelper installer) {
		return "Installation of " + installer.getApplicationName() + " failed";
	}
}
