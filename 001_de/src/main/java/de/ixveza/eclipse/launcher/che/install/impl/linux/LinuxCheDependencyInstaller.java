/*
 * Detects, installs and locates Vagrant and VirtualBox on Ubuntu. Detection checks the
 * distribution, maps each dependency to its package names, queries dpkg for their status, records
 * the first installed version and, once all of a dependency's packages are installed, searches
 * PATH for its command. Installation runs a single privileged apt-get for all packages and turns
 * its English output into progress through a line-driven state machine. Re-detection after
 * installation fills in the versions and executables. A separate check reads the CPU flags in
 * /proc/cpuinfo to confirm hardware virtualization.
 */
package de.ixveza.eclipse.launcher.che.install.impl.linux;

import de.ixveza.eclipse.launcher.che.exception.CheDependencyInstallationException;
import de.ixveza.eclipse.launcher.che.exception.CheNoHardwareVirtualizationException;
import de.ixveza.eclipse.launcher.che.install.CheDependency;
import de.ixveza.eclipse.launcher.che.install.UnsupportedOperatingSystemException;
import de.ixveza.eclipse.launcher.che.install.impl.AbstractCheDependencyInstaller;
import de.ixveza.eclipse.launcher.utils.IOUtils;
import de.ixveza.eclipse.launcher.utils.LogManager;
import de.ixveza.eclipse.launcher.utils.ProgressMonitor;
import de.ixveza.eclipse.launcher.utils.Value;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinuxCheDependencyInstaller extends AbstractCheDependencyInstaller {

    /**
     * Computed once when the class loads and null for unrecognised systems, so every method that
     * uses it depends on that single probe.
     */
    static final Distribution DISTRO = Distribution.introspectSystem();

    /**
     * Linear interpolation capped at upperLimit, in double arithmetic because the product is a
     * double. For example, lower 0.33, upper 0.8, i 2 and n 4 give 0.33 + 0.47 * 2 / 4 = 0.565.
     */
    private static double advanceFraction(double lowerLimit, double upperLimit, int i, int n) {
        return Math.min(lowerLimit + (upperLimit - lowerLimit) * i / n, upperLimit);
    }


    @Override
    public List<CheDependency> detectExistingDependencyInstallations(List<CheDependency> dependenciesToInstall, ProgressMonitor monitor)
        throws CheDependencyInstallationException, UnsupportedOperatingSystemException {

        // An empty list returns before the distribution check, so nothing throws even on an
        // unknown system.
        if (dependenciesToInstall.isEmpty()) {
            return dependenciesToInstall;
        }
        if (DISTRO == null) {
            throw new UnsupportedOperatingSystemException("Unable to determine GNU/Linux distribution", "Unknown GNU/Linux distribution",
                "Distribution unknown");
        }
        DISTRO.throwIfUnsupported();

        Map<CheDependency, List<String>> packages = getPackageNames(DISTRO, dependenciesToInstall);


        // Check each component to see if they are already installed
        for (Map.Entry<CheDependency, List<String>> dep : packages.entrySet()) {
            try {
                // With -W and this format, dpkg-query prints one line per named package: its
                // status word, a space and its version.
                List<String> params = new ArrayList<>(Arrays.asList(new String[] { "dpkg-query", "-W", // make the package manager output the status of the packages
                    "-f=${db:Status-Status} ${Version}\\n", // one line per package: status and version
                }));

                params.addAll(dep.getValue()); // ... and add the name of package to get the status for them all

                ProcessBuilder invoker = new ProcessBuilder(params);
                Process checker = invoker.start();
                // The process is waited on first and its output read afterwards.
                checker.waitFor();
                BufferedReader checkerOutput = new BufferedReader(new InputStreamReader(checker.getInputStream()));
                String line;
                int installedCounter = 0;
                while ((line = checkerOutput.readLine()) != null) {
                    // A trimmed line without a space, for example a status with an empty version,
                    // has one field and is ignored.
                    String[] statusAndVersion = line.trim().split(" ");
                    if (statusAndVersion.length >= 2) {
                        if ("installed".equals(statusAndVersion[0])) {
                            installedCounter++;
                            // Only an unset version is overwritten, so a version already present
                            // on the dependency is kept.
                            if (dep.getKey().getCurrentVersion() == null) {
                                // the version of the first installed package is taken
                                dep.getKey().setCurrentVersion(statusAndVersion[1]);
                            }

                        }
                    }
                }
                // Counts must match exactly: with one package per dependency, one installed line
                // is enough.
                if (installedCounter == dep.getValue().size()) {
                    // all packages of this dependency are installed, locate its executable
                    setExecutable(dep.getKey());
                }

            } catch (IOException | InterruptedException e) {
                throw new CheDependencyInstallationException(e.getLocalizedMessage());
            }
        }

        return dependenciesToInstall;
    }

    /**
     * Maps the identifier to a command name and takes the first regular file of that name found
     * along PATH. If none is found, the dependency's executable is left unchanged.
     */
    private void setExecutable(CheDependency dep) {
        String execName = null;
        switch (dep.getIdentifier()) {
        case VAGRANT:
            execName = "vagrant";
            break;
        case VIRTUALBOX:
            execName = "virtualbox";
            break;
        default:
            assert false;
            break;
        }

        // on GNU/Linux system packages are installed in the PATH so in order to determine if an package
        // is available, we need to find its executable in the system path
        String[] pathDirs = System.getenv("PATH").split(File.pathSeparator);

        for (String dir : pathDirs) {
            File executable = new File(dir, execName);
            if (executable.isFile()) {
                dep.setExecutable(executable);
                break;
            }
        }

    }


    /**
     * After apt-get finishes, detection is run again to pick up the new versions and executables.
     */
    @Override
    public List<CheDependency> setRecentlyInstalledDependencyExecutable(List<CheDependency> dependenciesToInstall, ProgressMonitor monitor)
        throws CheDependencyInstallationException {

        return detectExistingDependencyInstallations(dependenciesToInstall, monitor);
    }

    /**
     * Only a DEBIAN-family distribution whose variant equals Ubuntu ignoring case gets a mapping,
     * with one same-named package per dependency. Any other distribution throws.
     */
    private Map<CheDependency, List<String>> getPackageNames(Distribution distro, List<CheDependency> dependencies)
        throws CheDependencyInstallationException {

        HashMap<CheDependency, List<String>> map = new HashMap<>();
        if (distro.family == de.ixveza.eclipse.launcher.che.install.impl.linux.Distribution.Family.DEBIAN
            && "Ubuntu".equalsIgnoreCase(distro.getVariant())) {
            for (CheDependency dependency : dependencies) {
                switch (dependency.getIdentifier()) {
                case VAGRANT:
                    map.put(dependency, Arrays.asList(new String[] { "vagrant" }));
                    break;
                case VIRTUALBOX:
                    map.put(dependency, Arrays.asList(new String[] { "virtualbox" }));
                    break;
                default:
                    assert false;
                    break;
                }
            }
            return map;
        }
        throw new CheDependencyInstallationException("Cannot determine package names to install for this distribution");
    }

    @Override
    public void installCheDependencies(List<CheDependency> dependencies, ProgressMonitor monitor) throws CheDependencyInstallationException {

        assert DISTRO.family == de.ixveza.eclipse.launcher.che.install.impl.linux.Distribution.Family.DEBIAN;

        if (dependencies.isEmpty()) {
            // An empty request is reported as fully done straight away.
            monitor.workDone(1.0);
            return;
        }

        Map<CheDependency, List<String>> packages = getPackageNames(DISTRO, dependencies);

        try {
            // pkexec runs apt-get with elevated rights and -y answers its prompts, so every
            // package is installed by one command.
            Vector<String> aptGetParams = new Vector<>(Arrays.asList(new String[] { "pkexec", "apt-get", "install", "-y" }));
            for (List<String> pkgNames : packages.values()) {
                aptGetParams.addAll(pkgNames);
            }
            ProcessBuilder invoker = new ProcessBuilder(aptGetParams);
            // The C locale keeps apt-get's messages in the English wording that the patterns in
            // monitorProgress expect.
            invoker.environment().put("LC_ALL", "C"); // force all messages to be in English
            Process apt = invoker.start();
            try {
            BufferedReader aptOutput = new BufferedReader(new InputStreamReader(apt.getInputStream()));
            // The output is consumed for progress while apt-get runs, and the exit code is checked
            // only after that. A non-zero exit code becomes an installation exception.
            monitorProgress(aptOutput, monitor);
            apt.waitFor();
            if (apt.exitValue() != 0) {
                throw new CheDependencyInstallationException("Package installation aborted before reaching the end");
            }
            } finally {
                // The finally block destroys the process even when reading or waiting throws.
                apt.destroy();
            }
        } catch (IOException | InterruptedException e) {
            throw new CheDependencyInstallationException(e.getLocalizedMessage());
        }

    }

    enum InstallationState {
        BEGIN, CLEANUP, CONFIGURE, DOWNLOAD, FINISH, INSTALL, PLAN
    }

    /**
     * Walks apt-get output through BEGIN, PLAN, DOWNLOAD, INSTALL, CONFIGURE and FINISH. Downloads
     * fill progress up to 0.33, unpacking up to 0.8 and setup up to 1.0. It returns once progress
     * hits 1.0 or the output ends.
     */
    private void monitorProgress(BufferedReader output, ProgressMonitor monitor) throws IOException, CheDependencyInstallationException {
        // patterns for the apt-get output lines that mark the installation phases
        Pattern summary = Pattern.compile("^(\\d+) upgraded, (\\d+) newly installed, (\\d+) to remove and (\\d+) not upgraded.$");
        Pattern downloadPlan = Pattern.compile("^Need to get ([0-9\\.]+) .+ of archives.$");
        Pattern downloadProgress = Pattern.compile("^(Fetched(?= )|(?:Err|Get)(?=:\\d* ))");
        Pattern installProgress = Pattern.compile("^Unpacking ([^ ]+) \\([^)]+\\) (?:over \\([^)]+\\) )?\\.\\.\\.");
        Pattern configureProgress = Pattern.compile("^Setting up .+ \\.\\.\\.");

        InstallationState state = InstallationState.BEGIN;
        int npkgs = 0; // total number of package to be installed or configured
        int ipkg = 0; // package currently considered
        double percent = 0.0;
        double lowerPercentLimit = 0.0;
        monitor.setCurrentTaskName("Preparing installation plan");
        monitor.workDone(percent);

        String line;
        while ((line = output.readLine()) != null) {

            switch (state) {
            case BEGIN:
                // let's see if we can get the start of the plan

                Matcher m = summary.matcher(line);
                if (m.matches()) {
                    // npkgs is upgraded plus newly installed, so "0 upgraded, 2 newly installed,
                    // ..." gives 2.
                    npkgs = Integer.parseInt(m.group(1)) + Integer.parseInt(m.group(2));
                    ipkg = 0;
                    state = InstallationState.PLAN;
                }
                break;
            case PLAN:
                // check if packages are fetched

                m = downloadPlan.matcher(line);
                if (m.matches()) {
                    // "Need to get 0 B of archives." skips downloading. In that case
                    // lowerPercentLimit stays 0.0 and unpacking spans 0 to 0.8.
                    if (Double.parseDouble(m.group(1)) > 0.0) {
                        // download phase...
                        state = InstallationState.DOWNLOAD;
                        monitor.setCurrentTaskName("Downloading packages");
                    } else {
                        state = InstallationState.INSTALL;
                        monitor.setCurrentTaskName("Installing packages (can take some time)"); // message for UI
                    }

                }

                // fall through: the line is also checked for download progress
            case DOWNLOAD:

                m = downloadProgress.matcher(line);
                if (m.lookingAt()) {
                    // Each Get or Err line steps toward 0.33. With npkgs 2 the first Get gives 0
                    // and the second 0.165. The Fetched line also steps here before being set to
                    // 0.33.
                    percent = advanceFraction(lowerPercentLimit, 0.33, ipkg++, npkgs);
                    switch (m.group(1)) {
                    case "Fetched":
                        percent = 0.33;
                        lowerPercentLimit = 0.33;
                        // The counter is reset so that unpacking is counted from the first
                        // package, in the band from 0.33 to 0.8.
                        ipkg = 0;
                        state = InstallationState.INSTALL;
                        monitor.setCurrentTaskName("Installing packages (can take some time)"); // message for UI
                        break;
                    case "Err":
                        throw new CheDependencyInstallationException("Unable to fetch packages, check your Internet connection");
                    }

                }
                break;
            case CLEANUP:
                // This stage is never entered
                assert false;
                break;
            case INSTALL:
                m = installProgress.matcher(line);
                if (m.lookingAt()) {
                    // With lower 0.33 and npkgs 2, the first Unpacking gives 0.33 and the second
                    // 0.565.
                    percent = advanceFraction(lowerPercentLimit, 4.0 / 5.0, ipkg++, npkgs);
                }
                // The count is checked on every line, so when npkgs is 0 the first line seen here
                // already moves on to CONFIGURE.
                if (ipkg == npkgs) {
                    ipkg = 0;
                    lowerPercentLimit = percent;
                    state = InstallationState.CONFIGURE;
                    monitor.setCurrentTaskName("Configuring packages");
                }
                break;
            case CONFIGURE:
                m = configureProgress.matcher(line);
                if (m.lookingAt()) {
                    // Continuing the example, lower 0.565 gives 0.565 and then 0.7825. After the
                    // second line, ipkg equals npkgs and the state becomes FINISH.
                    percent = advanceFraction(lowerPercentLimit, 1.0, ipkg++, npkgs);
                }
                if (ipkg == npkgs) {
                    ipkg = 0;
                    lowerPercentLimit = percent;
                    state = InstallationState.FINISH;
                }
                break;
            case FINISH:
                // Any line that arrives in FINISH completes the progress.
                percent = 1.0;
                break;
            default:
                assert false;
                break;

            }
            // Progress is reported after every line, and reading stops as soon as it reaches 1.0.
            monitor.workDone(percent);
            if (percent == 1.0) {
                return;
            }
        }
    }

    @Override
    public void checkHardwareVirtualization() {
        // When /proc/cpuinfo cannot be read, the check is skipped entirely.
        File cpuInfo = new File("/proc/cpuinfo");
        if (cpuInfo.canRead()) {
            // Each flags line, one per CPU, resets the flag to false before scanning it. The last
            // flags line therefore decides the result.
            final Value<Boolean> vtxAvailable = new Value<>();
            try (InputStream in = new FileInputStream(cpuInfo)) {
                IOUtils.get().processStreamLines(in, new IOUtils.OutputProcessor() {

                    @Override
                    public void line(String line) throws IOException {
                        // the flags line looks like "flags<whitespace>: ..."
                        if (line.toLowerCase().matches("^flags\\s*:.*")) {
                            // finaly the line we are looking for!
                            line = line.substring(line.indexOf(':') + 1).trim();
                            // if flags contains vmx or svm, vtx is present and enabled
                            vtxAvailable.set(false);
                            // stop parsing at the first matching flag
                            for (String flag : line.toLowerCase()
                                .split("\\s+")) {
                                if (
                                    "vmx".equals(flag)
                                        || "svm".equals(flag)
                                ) {
                                    vtxAvailable.set(true);
                                    // This return only ends the current line's callback, and later
                                    // lines are still processed.
                                    return;
                                }
                            }
                        }
                    }
                });
            } catch (Exception ex) {
                // Read errors are only logged, and the outcome then rests on whatever was recorded
                // before the failure.
                LogManager.get()
                    .log(Level.WARNING, "Unable to determine hardware virtualization support", ex);
            }
            // Throws only when a flags line was seen without vmx or svm, so a file with no flags
            // line passes.
            if (Boolean.FALSE.equals(vtxAvailable.get())) {
                throw new CheNoHardwareVirtualizationException("Hardware virtualization support unavailable");
            }
        }
        // if /proc/cpuinfo cannot be read, no check is made
    }

}
