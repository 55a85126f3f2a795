/*
 * Installs Che dependencies on Windows by handing them all to one bundled installer executable,
 * run through cmd, and then decoding its exit code to find which dependency failed. Before that
 * run, each .exe installer other than VCREDIST is unpacked and replaced by the .msi that matches
 * the OS bitness. During the run, background log-file parsers turn each installer's log into
 * progress on a share of the monitor. Temp files and parsers build up in instance lists that
 * cleanUp empties in a finally block. The class also fills in existing installations through one
 * finder per identifier, and it checks hardware virtualization and Hyper-V.
 */
package de.ixveza.eclipse.launcher.che.install.impl.windows;

import de.ixveza.eclipse.launcher.che.exception.CheBrokenDependencyException;
import de.ixveza.eclipse.launcher.che.exception.CheDependencyCommandException;
import de.ixveza.eclipse.launcher.che.exception.CheDependencyInstallationException;
import de.ixveza.eclipse.launcher.che.exception.CheHyperVActiveException;
import de.ixveza.eclipse.launcher.che.exception.CheNoHardwareVirtualizationException;
import de.ixveza.eclipse.launcher.che.install.CheDependency;
import de.ixveza.eclipse.launcher.che.install.CheDependency.Identifier;
import de.ixveza.eclipse.launcher.che.install.InstallationFinder;
import de.ixveza.eclipse.launcher.che.install.InstallationFinder.DependencyAware;
import de.ixveza.eclipse.launcher.che.install.ProgressParser;
import de.ixveza.eclipse.launcher.che.install.impl.AbstractCheDependencyInstaller;
import de.ixveza.eclipse.launcher.che.install.impl.commands.CommandException;
import de.ixveza.eclipse.launcher.che.util.AsyncLogFileParser;
import de.ixveza.eclipse.launcher.che.util.CheUtils;
import de.ixveza.eclipse.launcher.core.utils.OSUtils;
import de.ixveza.eclipse.launcher.core.utils.ResourceUtils;
import de.ixveza.eclipse.launcher.utils.IOUtils;
import de.ixveza.eclipse.launcher.utils.IOUtils.OutputProcessor;
import de.ixveza.eclipse.launcher.utils.LogManager;
import de.ixveza.eclipse.launcher.utils.ProcessBuilder;
import de.ixveza.eclipse.launcher.utils.ProgressMonitor;
import de.ixveza.eclipse.launcher.utils.SubProgressMonitor;
import de.ixveza.eclipse.launcher.utils.Value;
import de.ixveza.eclipse.launcher.utils.exception.ProcessExecutionException;
import de.ixveza.eclipse.launcher.utils.p2.OSGiVersion;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WindowsCheDependencyInstaller extends AbstractCheDependencyInstaller {

	private static final int EXIT_SUCCESS = 0;
	/**
	 * MSI restart codes, like EXIT_SUCCESS, are accepted by handleExitCode; they only log that a
	 * restart is needed.
	 */
	private static final int EXIT_MSI_RESTARTING = 1641;
	private static final int EXIT_MSI_RESTART_REQUIRED = 3010;
	/**
	 * Tolerated only for VCREDIST, where handleVcRedistExitCode logs it instead of throwing.
	 */
	private static final int EXIT_MSI_UNMET_REQUIREMENT = 5100;

	/**
	 * Takes the first run of one to three dot-separated numbers from os.version, e.g. "6.1.7601
	 * SP1" gives "6.1.7601".
	 */
	private static final Pattern OS_VERSION_PATTERN = Pattern.compile("\\d+(?:\\.\\d+){0,2}");

	private static final String IXVEZA_ECLIPSE_LAUNCHER_CDI = "ixveza-eclipse-launcher-cdi.exe";

	/**
	 * Threshold for isHyperVPresent: an OS version below 6.2.0 is reported as having no
	 * hypervisor.
	 */
	private static final OSGiVersion WINDOWS_8 = new OSGiVersion(6,2,0,null);

	/**
	 * Files and directories created during one install; cleanUp deletes each recursively and
	 * clears the list.
	 */
	private List<File> tempFiles = new ArrayList<>();
	
	/**
	 * Parsers started for the current install; cleanUp stops them and clears the list.
	 */
	private List<AsyncLogFileParser> logFileParsers = new ArrayList<>();
	
	/**
	 * One finder per identifier, filled by the constructor and looked up in
	 * detectDependencyInstallations.
	 */
	private Map<Identifier, InstallationFinder> installationFinders = new EnumMap<>(Identifier.class);
	
	public WindowsCheDependencyInstaller() {
		installationFinders.put(Identifier.VIRTUALBOX, new WindowsVirtualBoxInstallationFinder());
		installationFinders.put(Identifier.VAGRANT, new WindowsVagrantInstallationFinder());
		installationFinders.put(Identifier.DOCKER, new WindowsDockerInstallationFinder());
		installationFinders.put(Identifier.VCREDIST, new WindowsVcRedistInstallationFinder());
	}

	/**
	 * Builds a single command line, cmd /c with the CDI path followed by a triple of installer
	 * path, log path and application code for each dependency. It starts the log parsers, waits
	 * for the CDI and turns a non-zero exit into a failure. Any exception, including one from
	 * handleInstallError, is wrapped in a new CheDependencyInstallationException, and cleanUp runs
	 * in every case.
	 */
	@Override
	public void installCheDependencies(List<CheDependency> dependencies, ProgressMonitor monitor)
			throws CheDependencyInstallationException {
		try {
			// Must come first, because it may swap .exe files for extracted .msi files, and the
			// ".msi" suffix check below reads the swapped file.
			extractMSIIfRequired(dependencies);
			
			List<String> scriptParameters = new ArrayList<>();			
			scriptParameters.add(getDependencyInstaller().getAbsolutePath());

			// Insertion order follows the dependency list. createProgressParser throws for any
			// identifier other than VCREDIST, VAGRANT or VIRTUALBOX, which aborts the install
			// before the CDI starts.
			Map<CheDependency, ProgressParser> progressParsers = new LinkedHashMap<>();
			for (CheDependency dependency : dependencies) {
				ProgressParser progressParser = createProgressParser(dependency);
				if (progressParser != null) {
					progressParsers.put(dependency, progressParser);
				}
			}
			
			Map<CheDependency, File> logfiles = new LinkedHashMap<>();
			for (CheDependency dependency : dependencies) {
				// The prefix is the identifier's string plus a hyphen. An .msi installer gets a
				// null suffix, so Files.createTempFile uses ".tmp"; any other installer gets
				// ".htm".
				File logfile = createTempFile(dependency.getIdentifier().toString(), dependency.getInstallationFile().getName().endsWith(".msi") ? null : ".htm");
				logfiles.put(dependency, logfile);

				ProgressParser progressParser = progressParsers.get(dependency);
				if (progressParser != null) {
					// Each parsed dependency gets an equal share of the monitor, e.g. VAGRANT and
					// VIRTUALBOX get 0.5 each; VCREDIST has no parser and takes no share.
					logFileParsers.add(
							createAndStartLogFileParser(dependency, logfile, progressParser, new SubProgressMonitor(monitor, 1d/progressParsers.size())));
				}
				
				scriptParameters.add(dependency.getInstallationFile().getAbsolutePath());
				scriptParameters.add(logfile.getAbsolutePath());
				// The CDI reports a failure by putting this code in the last two digits of its
				// exit code; see getDependencyFromExitCode.
				scriptParameters.add(String.valueOf(getApplicationCode(dependency)));
			}
			
			ProcessBuilder pb = new ProcessBuilder();
			pb.command("cmd");
			pb.arg("/c");
			pb.args(scriptParameters);
			
			LogManager.get().log(Level.INFO,"Executing Ixveza CDI: {0}", Arrays.toString(pb.getFinalCommand()));
			
			Process ixvezaCDIProcess = pb.exec(true);
			
			// Blocks until the CDI exits while the started log parsers update progress in the
			// background.
			int exitCode = ixvezaCDIProcess.waitFor();
			if (exitCode != EXIT_SUCCESS) {
				handleInstallError(logfiles, exitCode);
			} else {
				LogManager.get().log(Level.INFO, "Ixveza CDI executed successfully");
			}
		} catch (Exception e) {
			throw new CheDependencyInstallationException("Failed to execute external Eclipse Che Dependency Installer", e);
		} 	finally {
			cleanUp();
		}
	}

	/**
	 * If no dependency matches the exit code, every log is dumped and the method throws. Otherwise
	 * the application code is stripped and handleExitCode decides. The affected log is dumped only
	 * when that throws, so restart codes and the tolerated VCREDIST code end without an exception.
	 */
	private void handleInstallError(Map<CheDependency, File> logfiles, int exitCode) throws CheDependencyInstallationException {
		LogManager.get().log(Level.SEVERE,"Failed to install Eclipse Che dependency. CDI Exit Code: {0}", String.valueOf(exitCode));
		CheDependency affectedDependency = getDependencyFromExitCode(logfiles.keySet(), exitCode);
		if (affectedDependency == null) {
			LogManager.get().log(Level.SEVERE, "Unable to determine the failed Che dependency.");
			for (File logfile : logfiles.values()) {
				appendLogFile(logfile);
			}
			throw new CheDependencyInstallationException("Unable to determine the failed Che dependency." );
		} else {
			int installerExitCode = getDependencyExitCode(exitCode);
			try {
				handleExitCode(affectedDependency, installerExitCode);
			} catch (CheDependencyInstallationException ex) {
				File logFile = logfiles.get(affectedDependency);
				if (logFile != null) {
					appendLogFile(logFile);
				}
				throw ex;
			}
		}
	}
	
	/**
	 * Copies the whole log into the SEVERE log. A missing file is skipped, and a read failure is
	 * only logged, so error handling goes on.
	 */
	private static void appendLogFile (File logFile) {
		if (!logFile.isFile()) {
			return;
		}
		try (InputStream in = new FileInputStream(logFile)) {
			String log = IOUtils.get().readStringFromStream(in);
			LogManager.get().log(Level.SEVERE, "Log file {0}:\n\n{1}", logFile.getAbsolutePath(), log);
		} catch (IOException ex) {
			LogManager.get().log(Level.SEVERE, "Failed to read log file {0}", logFile.getAbsolutePath(), ex);
		}
	}

	/**
	 * Drops the last two digits, which hold the application code, e.g. 164102 gives 1641 and
	 * 510003 gives 5100. A code with fewer than three characters is returned unchanged.
	 */
	private static int getDependencyExitCode(int cdiExitCode) {
		String exitCodeAsString = String.valueOf(cdiExitCode);
		if (exitCodeAsString.length() >= 3) {
			return Integer.parseInt(exitCodeAsString.substring(0, exitCodeAsString.length() - 2));
		}
		return cdiExitCode;
	}

	/**
	 * Zero and the two restart codes pass. Any other code throws, except that VCREDIST gets a
	 * second chance in handleVcRedistExitCode.
	 */
	private void handleExitCode(CheDependency dependency, int installerExitCode) throws CheDependencyInstallationException {
		switch (installerExitCode) {
		case EXIT_SUCCESS:
			return;
		case EXIT_MSI_RESTARTING:
		case EXIT_MSI_RESTART_REQUIRED:
			LogManager.get().log(Level.INFO, "Eclipse Che dependency installation requires a system restart");
			return;
		default:
			switch (dependency.getIdentifier()) {
			case VCREDIST:
				handleVcRedistExitCode(dependency, installerExitCode);
				break;
			default:
				throwInstallationException(dependency);
			}
		}
	}

	private static void handleVcRedistExitCode(CheDependency dependency, int installerExitCode)
			throws CheDependencyInstallationException {
		switch (installerExitCode) {
		case EXIT_MSI_UNMET_REQUIREMENT:
			// Logged at INFO and not thrown, so the install still counts as a success.
			LogManager.get ().log(Level.INFO, "Visual C++ 2010 Redistributable installation failed with exit code {0}", EXIT_MSI_UNMET_REQUIREMENT);
			break;
		default:
			throwInstallationException(dependency);
		}
	}

	private static void throwInstallationException(CheDependency dependency) throws CheDependencyInstallationException {
		String message = MessageFormat.format("Installation of Eclipse Che dependency failed: {0}", dependency.getIdentifier().label);
		LogManager.get().log(Level.SEVERE, message);
		throw new CheDependencyInstallationException(message);
	}

	/**
	 * These numbers must match the two-digit suffix the CDI appends. Any other identifier maps to
	 * 0, which matches a suffix of "00".
	 */
	private int getApplicationCode(CheDependency dependency) {
		switch (dependency.getIdentifier()) {
			case VCREDIST:
				return 3;
			case VAGRANT:
				return 1;
			case VIRTUALBOX:
				return 2;
			default:
				return 0;
		}
	}

	/**
	 * Reads the last two digits as the application code, e.g. 301002 gives "02", which is 2 and
	 * matches VIRTUALBOX. The first dependency with that code wins, and a code shorter than three
	 * characters gives null.
	 */
	private CheDependency getDependencyFromExitCode(Collection<CheDependency> dependencies, int exitCode) {
		String exitCodeAsString = String.valueOf(exitCode);
		if (exitCodeAsString.length() >= 3) {
			int applicationCode = Integer.parseInt(exitCodeAsString.substring(exitCodeAsString.length() - 2, exitCodeAsString.length()));
			for (CheDependency cheDependency : dependencies) {
				if (getApplicationCode(cheDependency) == applicationCode) {
					return cheDependency;
				}
			}
			
		}
		return null;
	}

	/**
	 * Reuses an existing CDI executable in the CDI directory and copies it from the classpath
	 * resource only when it is absent, so an existing file is never replaced here.
	 */
	private File getDependencyInstaller() throws IOException, FileNotFoundException {

		File cdiDirectory = CheUtils.getCDIDirectory(getApplicationInterface());

		File dependencyInstaller = new File(cdiDirectory, IXVEZA_ECLIPSE_LAUNCHER_CDI);
		if (!dependencyInstaller.exists()) {
			ResourceUtils.copyResourceToFileSystem("/"+IXVEZA_ECLIPSE_LAUNCHER_CDI, dependencyInstaller);
		}
		return dependencyInstaller;
	}

	/**
	 * A null result means the dependency gets no log parser and no progress share.
	 */
	private ProgressParser createProgressParser(CheDependency dependency) {
		switch (dependency.getIdentifier()) {
		case VCREDIST:
			return null;
		case VAGRANT:
			return new WindowsVagrantProgressParser();
		case VIRTUALBOX:
			return new WindowsVirtualBoxProgressParser();
		default:
			throw new IllegalStateException(MessageFormat.format("No {0} available for {1}", ProgressParser.class.getName(), dependency.getIdentifier().label));
		}
	}
	
	/**
	 * Registers the file for cleanUp; a null prefix is passed to Files.createTempFile as null
	 * rather than "null-".
	 */
	private File createTempFile(String prefix, String suffix) throws IOException {
		String finalPrefix = prefix != null ? prefix+"-" : null;
		File file =	Files.createTempFile(finalPrefix, suffix).toFile();
		tempFiles.add(file);
		return file;
	}
	
	/**
	 * Registered like temp files, so cleanUp deletes the whole extracted tree.
	 */
	private File createTempDirectory(String prefix) throws IOException {
		File file =	Files.createTempDirectory(prefix).toFile();
		tempFiles.add(file);
		return file;
	}

	/**
	 * Each log line is turned into a fraction and shown as a percentage, e.g. 0.42 gives "(42%)".
	 * Lines are decoded as UTF-16LE, and both timeouts are set to -1 before the parser starts.
	 */
	private static AsyncLogFileParser createAndStartLogFileParser(final CheDependency dependency, File logFile, final ProgressParser progressParser, final ProgressMonitor monitor) {
		AsyncLogFileParser asyncLogFileParser = new AsyncLogFileParser(logFile) {
			@Override
			protected void processLogLine(String logLine) {
				double progress = progressParser.calcProgress(logLine);
				// The int cast truncates, so 0.999 shows as 99%.
				monitor.setCurrentTaskName(MessageFormat.format("Installing {0} ({1}%)", dependency.getIdentifier().label, Integer.valueOf((int) (progress * 100))));
				monitor.workDone(progress);
			}
		};
		asyncLogFileParser.setWaitForLogFileTimeout(-1);
		asyncLogFileParser.setLogfileChangedTimeout(-1);
		asyncLogFileParser.setEncoding("UTF-16LE");
		asyncLogFileParser.start();
		return asyncLogFileParser;
	}

	/**
	 * Deletes temp files first and then signals every parser to stop; clearing both lists lets the
	 * same instance run another install.
	 */
	private void cleanUp() {
		for (File file : tempFiles) {
			LogManager.get().log(Level.FINE, "Cleaning temporary directory {0}", file.getAbsolutePath());
			IOUtils.get().deleteRecursive(file);
		}
		tempFiles.clear();
		
		// make sure to stop all log file parsers
		for (AsyncLogFileParser asyncLogFileParser : logFileParsers) {
			LogManager.get().log(Level.FINE, "Stopping logfile parser for {0}", asyncLogFileParser.getLogFile().getAbsolutePath());
			asyncLogFileParser.setRunning(false);
		}
		logFileParsers.clear();
	}
	
	/**
	 * For each .exe that is not VCREDIST, runs it with --extract --silent --path into a fresh temp
	 * directory. It then points the caller's CheDependency at the chosen .msi, so the list passed
	 * in is changed. The first failure aborts the loop and is wrapped.
	 */
	private void extractMSIIfRequired(List<CheDependency> dependencies) throws CheDependencyInstallationException {
		for (CheDependency cheDependency : dependencies) {
			try {
				File installationFile = cheDependency.getInstallationFile();
				if (installationFile.getName().endsWith(".exe") && cheDependency.getIdentifier() != Identifier.VCREDIST) {
					File tempDirectory = createTempDirectory(null);
					ProcessBuilder pb = new ProcessBuilder();
					pb.command(installationFile);
					pb.args("--extract", "--silent", "--path", tempDirectory.getAbsolutePath());
					LogManager.get().log(Level.FINE, "Extracting MSI installer from ''{0}'' to ''{1}''", installationFile.getAbsolutePath(), tempDirectory.getAbsolutePath());
					Process process = pb.exec();
					int exitCode = process.waitFor();
					// A failed extraction stops here, before the directory is searched for .msi
					// files.
					if (exitCode != 0) {
						throw new ProcessExecutionException(process, exitCode, MessageFormat.format("Failed to extract MSI out of {0}", installationFile.getAbsolutePath()));
					}

					File[] msiInstallerFiles = listMsiFiles(tempDirectory);

					File msiInstaller = selectMSIInstaller(msiInstallerFiles);
					if (msiInstaller == null) {
						throw noMsiInstallerFound(msiInstallerFiles);
					}
					
					LogManager.get().log(Level.FINE, "Found .msi for current architecture: ''{0}''", msiInstaller.getAbsolutePath());
					cheDependency.setInstallationFile(msiInstaller);
				}
			} catch (Exception e) {
				throw new CheDependencyInstallationException("Failed to prepare installers for Che dependencies", e);
			}
		}
	}

	/**
	 * Lists the paths when several .msi files were found but none matched the OS bitness;
	 * otherwise the directory held no .msi at all.
	 */
	private static IllegalStateException noMsiInstallerFound(File[] msiInstallerFiles) {
		if (msiInstallerFiles.length > 1) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < msiInstallerFiles.length; i++) {
				if (i > 0) {
					sb.append(", ");
				}
				File file = msiInstallerFiles[i];
				sb.append(file.getAbsolutePath());
			}
			return new IllegalStateException("Found .exe installer with multiple extracted .msi installers but it was not possible to determine the correct version for the current architecture. "  
					+ "Found MSI installers:  " + sb.toString());
		}
		return new IllegalStateException("Found .exe installer but it didn't contain any .msi installer files.");
	}

	/**
	 * A single .msi is taken whatever its name. With several, it takes the first in listing order
	 * whose name contains "x86" on a 32-bit OS, or lacks it on a 64-bit OS. The result is null if
	 * none fits or the array is empty.
	 */
	private static File selectMSIInstaller(File[] msiInstallerFiles) {
		File msiInstaller = null;
		if (msiInstallerFiles.length == 1) {
			msiInstaller = msiInstallerFiles[0];
		} else if (msiInstallerFiles.length > 1) {
			for (File extractedMSIInstaller : msiInstallerFiles) {
				boolean is32BitInstaller = extractedMSIInstaller.getName().contains("x86"); 
				final boolean is64Bit = is64BitOSArch();
				if ((!is64Bit && is32BitInstaller) || (is64Bit && !is32BitInstaller)) {
					msiInstaller = extractedMSIInstaller;
					break;
				}
			}
		}
		return msiInstaller;
	}

	private static File[] listMsiFiles(File directory) {
		File[] msiInstallerFiles = directory.listFiles(new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".msi");
			}
		});
		// listFiles returns null when the directory cannot be read, which becomes an empty array
		// here.
		return msiInstallerFiles != null ? msiInstallerFiles : new File[0] ;
	}

	/**
	 * Shares detectDependencyInstallations with setRecentlyInstalledDependencyExecutable and
	 * returns the same list, updated in place.
	 */
	@Override
	public List<CheDependency> detectExistingDependencyInstallations(List<CheDependency> dependenciesToInstall,
			ProgressMonitor monitor) throws CheDependencyInstallationException {
		monitor.setCurrentTaskName("Searching for already installed Che dependencies ...");
		monitor.workDone(0);

		detectDependencyInstallations(dependenciesToInstall, monitor);
		
		return dependenciesToInstall;
	}

	@Override
	public List<CheDependency> setRecentlyInstalledDependencyExecutable(List<CheDependency> dependenciesToInstall,
			ProgressMonitor monitor) throws CheDependencyInstallationException {
		monitor.setCurrentTaskName("Resolving executables of recently installed Che dependencies ...");
		monitor.workDone(0);

		detectDependencyInstallations(dependenciesToInstall, monitor);
		
		return dependenciesToInstall;
	}

	/**
	 * For each dependency, sets the executable found, or null if none is found, and reads the
	 * installed version only when an executable exists. DependencyAware finders get the whole list
	 * first. Progress is finished over total, e.g. 2 of 4 gives 0.5. A
	 * CheDependencyCommandException becomes CheBrokenDependencyException naming the dependency,
	 * and any other exception is wrapped.
	 */
	private void detectDependencyInstallations(List<CheDependency> dependenciesToInstall,
			ProgressMonitor monitor) throws CheDependencyInstallationException {
		int finishedDependencies = 0;
		for (CheDependency cheDependency : dependenciesToInstall) {
			InstallationFinder	installationFinder = installationFinders.get(cheDependency.getIdentifier());
			try {
				if (installationFinder instanceof DependencyAware) {
					@SuppressWarnings ("unchecked")
					DependencyAware dependencyAware = (DependencyAware) installationFinder;
					dependencyAware.setDependencies(dependenciesToInstall);
				}
				cheDependency.setExecutable(installationFinder.findExecutable());
				if (cheDependency.getExecutable() != null) {
					cheDependency.setCurrentVersion(installationFinder.determineInstalledVersion(cheDependency.getExecutable()));
				}
				finishedDependencies++;
				monitor.workDone(finishedDependencies/(double)dependenciesToInstall.size());
			} catch (CheDependencyCommandException e) {
				throw new CheBrokenDependencyException("Broken Eclipse Che dependency", cheDependency, e);
			} catch (Exception e) {
				throw new CheDependencyInstallationException("Problem while testing for existing installations of Che dependencies.", e);
			}
		}
	}

	/**
	 * On Windows, the presence of ProgramFiles(x86) marks a 64-bit OS whatever the JVM's own
	 * os.arch says; elsewhere it looks for "64" in os.arch.
	 */
	private static boolean is64BitOSArch() {
		if (System.getProperty("os.name").contains("Windows")) {
			return (System.getenv("ProgramFiles(x86)") != null);
		} else {
			return (System.getProperty("os.arch").indexOf("64") != -1);
		}
	}
	
	/**
	 * Returns early for an OS version below 6.2, e.g. "6.1", but "10.0" goes on. A missing or
	 * unparseable os.version also goes on. vmms.exe then decides between the Hyper-V check and the
	 * VT-x check.
	 */
	@Override
	public void checkHardwareVirtualization() {
		String osVersion = System.getProperty("os.version");
		if (osVersion != null) {
			Matcher matcher = OS_VERSION_PATTERN.matcher(osVersion);
			if (matcher.find()) {
				osVersion = matcher.group();
				OSGiVersion parsedVersion = new OSGiVersion(osVersion);
				if (parsedVersion.getMajor() < 6 || (parsedVersion.getMajor() == 6 && parsedVersion.getMinor() < 2)) {
					return;
				}
			}
		}

		//Windows 8 and above: check for Hyper-V
		boolean vmmsExists = checkVmmsInstalled();
		if (vmmsExists) {
			checkHyperV();
		} else {
			checkVTx();
		}
	}
	
	private static boolean checkVmmsInstalled() {
		String systemRoot = System.getenv("SystemRoot");
		if (systemRoot == null) {
			return false;
		}

		// vmms.exe under %SystemRoot%\system32 is the test used here for whether Hyper-V is
		// installed.
		File vmms = new File(systemRoot, "system32\\vmms.exe");
		return vmms.exists();
	}

	/**
	 * Only an explicit False throws; a query failure or a missing True/False answer counts as
	 * enabled.
	 */
	private static void checkVTx() {
		Boolean vtxEnabled = null;
		try {
			vtxEnabled = checkPowerScriptFlag("(Get-WmiObject Win32_Processor).VirtualizationFirmwareEnabled");
		} catch (Exception e) {
			LogManager.get().log(Level.FINE, "Failed to determine Virtualization support - assuming true", e);
		}
		
		if (Boolean.FALSE.equals(vtxEnabled)) {
			throw new CheNoHardwareVirtualizationException("Virtualization support disabled");
		}
	}
	
	/**
	 * Only TRUE throws, so a null from a failed query lets the launch go on.
	 */
	private static void checkHyperV() {
		Boolean hyperVPresent = isHyperVPresent();
		if (Boolean.TRUE.equals(hyperVPresent)) {
			throw new CheHyperVActiveException("Running Hyper-V detected");
		}
	}

	/**
	 * Has three outcomes: FALSE without SystemRoot, below 6.2.0 or without vmms.exe; null when the
	 * PowerShell query throws; otherwise the query result, which is null if no True/False line
	 * came back.
	 */
	public static Boolean isHyperVPresent() {
		String systemRoot = System.getenv("SystemRoot");
		if (systemRoot == null) {
			return Boolean.FALSE;
		}
		
		// Versions below 6.2.0 as reported by OSUtils are treated as having no hypervisor.
		if (WINDOWS_8.compareTo(new OSGiVersion(OSUtils.get().getOSVersion())) > 0) {
			return Boolean.FALSE;
		}
		
		File vmms = new File(systemRoot, "system32\\vmms.exe");
		if (vmms.exists()) { 	
			try {
				return checkPowerScriptFlag("(Get-WmiObject Win32_ComputerSystem).HypervisorPresent");
			} catch (Exception e)  {
				LogManager.get().log(Level.WARNING, "Failed to determine Hypervisor Presence - assuming false", e);
				return null;
			}
		}
		return Boolean.FALSE;
	}

	/**
	 * Runs powershell -Command and keeps the last output line that, once trimmed, equals True or
	 * False in any case; it returns null if no such line appears. A non-zero exit throws
	 * CommandException.
	 */
	private static Boolean checkPowerScriptFlag(String powerScript) throws IOException, InterruptedException {
		final Value<Boolean> result = new Value<>();
		ProcessBuilder cmd = new ProcessBuilder().command("powershell").args("-Command",powerScript);
		Process process = cmd.exec(new OutputProcessor() {
			@Override
			public void line(String line) throws IOException {
				line = line.trim();
				if ("True".equalsIgnoreCase(line) || "False".equalsIgnoreCase(line))  {
					result.set(Boolean.valueOf(line));
				}
			}
		});
		// Closes the child's standard input before waiting, so PowerShell gets no further input.
		process.getOutputStream().close();

		int exitCode = process.waitFor();
		if (exitCode != 0) {
			throw new CommandException(cmd.toString(), exitCode);
		}

		return result.get();
	}

}
