/*
 * Makes sure every requested Che dependency is present. It asks the OS-specific installer chosen
 * by CheDependencyInstaller.Factory to detect existing installations and checks the version of
 * each one found. For each missing one, it downloads an installer package, verifies it against a
 * SHA-256 sum where one is published, installs it and detects its executable again. Installer
 * files are cached in the directory from CheUtils.getCDIDirectory, so a package from an earlier
 * run that still verifies is reused instead of downloaded again. Progress is reported by splitting
 * the caller's monitor into SubProgressMonitor slices; in provision their weights add up to 1.0
 * when something must be installed.
 */
package de.ixveza.eclipse.launcher.che.install;

import de.ixveza.eclipse.launcher.ApplicationInterface;
import de.ixveza.eclipse.launcher.che.exception.CheDependencyInstallationException;
import de.ixveza.eclipse.launcher.che.exception.CheNoHardwareVirtualizationException;
import de.ixveza.eclipse.launcher.che.install.impl.CheDependencyImpl;
import de.ixveza.eclipse.launcher.che.util.CheUtils;
import de.ixveza.eclipse.launcher.communication.utils.BasicRequestFactory;
import de.ixveza.eclipse.launcher.communication.utils.RequestTemplate;
import de.ixveza.eclipse.launcher.core.utils.OSUtils;
import de.ixveza.eclipse.launcher.core.utils.ResourceUtils;
import de.ixveza.eclipse.launcher.utils.HttpUtils;
import de.ixveza.eclipse.launcher.utils.LogManager;
import de.ixveza.eclipse.launcher.utils.ProgressCallback;
import de.ixveza.eclipse.launcher.utils.ProgressMonitor;
import de.ixveza.eclipse.launcher.utils.SubProgressMonitor;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * Provisioning class for the dependencies of Eclipse Che, i.e. Vagrant, VirtualBox and the Microsoft Visual C++ 2010 Redistributable package.
 */
public class CheDependencyProvisioner {

    /**
     * Triple timeout compared to {@link RequestTemplate#DEFAULT_READ_TIMEOUT}.
     */
    private static final int READ_TIMEOUT = RequestTemplate.DEFAULT_READ_TIMEOUT * 3;

    /**
     * Passed to every download request, both the installer and the checksum list, as the retry
     * count.
     */
    private static final int DEPENDENCY_DOWNLOAD_RETRIES = 2;

    /**
     * Chosen once in the constructor for the running operating system; all detection, installation
     * and hardware checks go through it.
     */
    private CheDependencyInstaller dependencyInstaller;

    private ApplicationInterface application;

    public CheDependencyProvisioner(ApplicationInterface applicationInterface) {
        this.application = applicationInterface;
        // The factory throws IllegalStateException when the system is none of Windows, Linux or
        // macOS, so no provisioner can be built elsewhere.
        dependencyInstaller = CheDependencyInstaller.Factory.create(application);
    }

    /**
     * Delegates to {@link CheDependencyInstaller#checkHardwareVirtualization()}.
     * 
     * @throws CheNoHardwareVirtualizationException Execution environment is not compatible with Eclipse Che
     */
    public void checkHardwareVirtualization() throws CheNoHardwareVirtualizationException {
        dependencyInstaller.checkHardwareVirtualization();
    }

    /**
     * Provisions the provided dependencies. If a dependency has been already installed their version is checked against the required minimum version. If a
     * dependency is not installed the dependency is installed.
     * 
     * @param dependencies Dependencies to provision. If already installed the dependency will be checked for a minimum version.
     * @param monitor Progress monitor
     * @throws CheDependencyInstallationException Provisioning the dependencies failed
     */
    public void provision(List<CheDependency> dependencies, ProgressMonitor monitor) throws CheDependencyInstallationException {
        monitor.setCurrentTaskName("Checking Eclipse Che dependencies");

        // detect dependencies
        monitor.workDone(0.05);

        // Detection sets the executable and current version on the passed dependency objects
        // themselves, and the loop below reads that state, so detection must come first.
        ProgressMonitor needsProvisioningMonitor = new SubProgressMonitor(monitor, 0.1);
        dependencyInstaller.detectExistingDependencyInstallations(dependencies, needsProvisioningMonitor);
        needsProvisioningMonitor.done();

        List<CheDependency> dependenciesToInstall = new ArrayList<>();
        List<CheDependency> alreadyInstalledDependencies = new ArrayList<>();

        // collect dependencies that need provisioning, already installed dependencies are checked against minimum required version
        for (CheDependency cheDependency : dependencies) {
            // A null executable after detection is the only sign used to decide that a dependency
            // is missing.
            if (cheDependency.getExecutable() == null) {
                dependenciesToInstall.add(cheDependency);
            } else {
                alreadyInstalledDependencies.add(cheDependency);
            }
        }

        SubProgressMonitor versionCheckerMonitor = new SubProgressMonitor(monitor, 0.05);
        // This runs before any download or installation, so a CheDependencyInstallationException
        // from the minimum-version check of an installed dependency ends provisioning with nothing
        // installed.
        testAlreadyInstalledDependencyVersions(alreadyInstalledDependencies, versionCheckerMonitor);
        versionCheckerMonitor.done();

        // provision dependencies if required
        if (!dependenciesToInstall.isEmpty()) {
            // Any failure while resolving or installing, checked or unchecked, is rewrapped in one
            // CheDependencyInstallationException that keeps the original as its cause.
            try {
                SubProgressMonitor resolveCheDependenciesMonitor = new SubProgressMonitor(monitor, 0.1);
                resolveCheDependencies(dependenciesToInstall, resolveCheDependenciesMonitor);
                resolveCheDependenciesMonitor.done();

                // The weights 0.05 + 0.1 + 0.05 + 0.1 + 0.7 use the whole parent monitor, and
                // installation gets the largest share.
                SubProgressMonitor dependencyInstallationMonitor = new SubProgressMonitor(monitor, 0.7);
                install(dependenciesToInstall, dependencyInstallationMonitor);
                dependencyInstallationMonitor.done();
            } catch (Exception e) {
                throw new CheDependencyInstallationException("Provisioning of Eclipse Che dependencies failed", e);
            }
        } else {
            LogManager.get().log(Level.INFO, "All required Eclipse Che dependencies have been found.");
        }
    }

    private void testAlreadyInstalledDependencyVersions(List<CheDependency> alreadyInstalledDependencies, ProgressMonitor monitor) throws CheDependencyInstallationException {
        for (CheDependency cheDependency : alreadyInstalledDependencies) {
            CheDependencyImpl.checkMinimumVersion(cheDependency);
        }
    }

    /**
     * Installs first and then detects again, so each dependency's executable comes from the fresh
     * installation; the 0.9/0.1 split gives nearly all of this progress to the installer run.
     */
    private void install(List<CheDependency> dependencies, ProgressMonitor monitor) throws CheDependencyInstallationException {
        ProgressMonitor installationMonitor = new SubProgressMonitor(monitor, 0.9);
        dependencyInstaller.installCheDependencies(dependencies, installationMonitor);
        installationMonitor.done();

        ProgressMonitor executableLocatorMonitor = new SubProgressMonitor(monitor, 0.1);
        dependencyInstaller.setRecentlyInstalledDependencyExecutable(dependencies, executableLocatorMonitor);
        executableLocatorMonitor.done();
    }

    private void resolveCheDependencies(List<CheDependency> dependencies, ProgressMonitor monitor) throws IOException {
        // On Linux no installer packages are downloaded, and the installation files stay unset.
        if (OSUtils.get().IS_OS_LINUX) {
            return;
        }

        for (CheDependency cheDependency : dependencies) {
            // Each dependency's download and verification reports into a slice worth 0.5 of this
            // monitor.
            SubProgressMonitor subMonitor = new SubProgressMonitor(monitor, 0.5);

            File installerFile = resolveInstaller(cheDependency, subMonitor);
            cheDependency.setInstallationFile(installerFile);

            subMonitor.done();
        }
    }

    private File resolveInstaller(CheDependency dependency, ProgressMonitor monitor) throws IOException {
        URL installerURL = getInstallerURL(dependency);
        URL checksumsFileURL = getChecksumFileURL(dependency);

        // Both local files sit in the CDI directory, named by HttpUtils.getFileName of the
        // redirect-resolved URLs. The local checksum file later holds only this installer's hash,
        // not the full list of sums.
        final File installerFile = new File(CheUtils.getCDIDirectory(application), HttpUtils.getFileName(installerURL));
        // A null checksum file means the package is accepted without hash verification.
        final File installerSHA256File = checksumsFileURL == null ? null
                : new File(CheUtils.getCDIDirectory(application), HttpUtils.getFileName(checksumsFileURL));

        return prepareInstaller(dependency, installerFile, installerSHA256File, installerURL, checksumsFileURL, monitor);
    }

    private URL getInstallerURL(CheDependency dependency) throws IOException {
        URL url = null;

        // The URL depends on both the dependency and the operating system, and the result passes
        // through followRedirects, so the file name and the download use the final location.
        switch (dependency.getIdentifier()) {
            case VAGRANT:
                if (OSUtils.get().IS_OS_WINDOWS) {
                    url = new URL("https://downloads.example/che/win/Vagrant.msi");
                    break;
                }
                if (OSUtils.get().IS_OS_MAC_OSX) {
                    url = new URL("https://downloads.example/che/osx/Vagrant.dmg");
                    break;
                }
                // falls through on other operating systems
            case VIRTUALBOX:
                if (OSUtils.get().IS_OS_WINDOWS) {
                    url = new URL("https://downloads.example/che/win/VirtualBox.exe");
                    break;
                }
                if (OSUtils.get().IS_OS_MAC_OSX) {
                    url = new URL("https://downloads.example/che/osx/VirtualBox.dmg");
                    break;
                }
                // falls through on other operating systems
            case VCREDIST:
                url = new URL("https://downloads.example/che/win/vcredist_x86.exe");
                break;
            default:
                // DOCKER, and any identifier without a case, has no download and fails here.
                throw new IllegalStateException("Unsupported dependency to fetch download url for " + dependency.getIdentifier().label);
        }

        return followRedirects(url);
    }

    private URL followRedirects(URL url) throws IOException {
        // Asks BasicRequestFactory to follow HTTP redirects and returns the resolved URL.
        return new BasicRequestFactory(application).followRedirects(url.toString());
    }

    private URL getChecksumFileURL(CheDependency dependency) throws IOException {
        URL url = null;

        switch (dependency.getIdentifier()) {
            case VAGRANT:
                url = new URL("https://downloads.example/che/Vagrant-SHA256");
                break;
            case VIRTUALBOX:
                url = new URL("https://downloads.example/che/VirtualBox-SHA256");
                break;
            case VCREDIST:
                // VCREDIST has no sums file, so null is returned and its package is later accepted
                // on existence alone.
                break;
            default:
                throw new IllegalStateException("Unsupported dependecy to fetch download url for " + dependency.getIdentifier().label);
        }

        return url == null ? null : followRedirects(url);
    }

    private File prepareInstaller(CheDependency dependency, final File installerFile, final File installerSHA256File, URL installerURL, URL checksumsFileURL,
            ProgressMonitor monitor) throws IOException {
        // The work weights are normalised to sum to 1. With a sums file each phase gets 1/3 (about
        // 0.333); without one, the first verification and the download get 0.5 each and the
        // post-download verification gets 0.
        double verifyInstallWork = 1.0;
        double downloadWork = 1.0;
        double verifyDownloadWork = checksumsFileURL == null ? 0.0 : 1.0;
        double totalWork = verifyInstallWork + downloadWork + verifyDownloadWork;

        verifyInstallWork = verifyInstallWork / totalWork;
        downloadWork = downloadWork / totalWork;
        verifyDownloadWork = verifyDownloadWork / totalWork;

        ProgressMonitor verifyMonitor = new SubProgressMonitor(monitor, verifyInstallWork);
        verifyMonitor.setCurrentTaskName("Verifying " + dependency.getIdentifier().label + " package");

        // A cached installer that passes verification is returned at once without downloading. One
        // that fails has already been deleted by verifyInstaller, so the download starts from
        // scratch.
        if (!verifyInstaller(installerFile, installerSHA256File, verifyMonitor)) {
            verifyMonitor.done();

            final ProgressMonitor downloadMonitor = new SubProgressMonitor(monitor, downloadWork);

            final String taskName = "Downloading " + dependency.getIdentifier().label;
            downloadMonitor.setCurrentTaskName(taskName);

            // Blocks until the installer is written to installerFile, using the tripled read
            // timeout and the shared retry count.
            new BasicRequestFactory(application).createDownloadToFileRequest(installerURL.toString(), installerFile, false, READ_TIMEOUT, DEPENDENCY_DOWNLOAD_RETRIES,
                    new ProgressCallback() {

                        @Override
                        public void progress(double percentage, String task) {
                            // percentage is a fraction: 0.42 shows as "42%" in the task name and
                            // is passed to workDone as it is.
                            downloadMonitor.setCurrentTaskName(taskName + ": " + Math.round(percentage * 100) + "%");
                            downloadMonitor.workDone(percentage);
                        }
                    }).execute();

            Path allSHA256Sums = null;
            if (checksumsFileURL != null) {
                // The full list of sums goes to a temporary file; only the matching hash is kept
                // in the CDI directory.
                allSHA256Sums = Files.createTempFile(null, null);

                new BasicRequestFactory(application).createDownloadToFileRequest(checksumsFileURL.toString(), allSHA256Sums.toFile(), false, READ_TIMEOUT,
                        DEPENDENCY_DOWNLOAD_RETRIES, new ProgressCallback() {

                            @Override
                            public void progress(double percentage, String task) {
                                LogManager.get().log(Level.FINER, "Downloading SHA256 sums: {0}", percentage * 100);
                            }
                        }).execute();

            }

            downloadMonitor.done();

            if (allSHA256Sums != null) {
                verifyMonitor = new SubProgressMonitor(monitor, verifyDownloadWork);

                String installerFileName = HttpUtils.getFileName(installerURL);

                // parse sums
                List<String> allSHA256Lines = Files.readAllLines(allSHA256Sums, StandardCharsets.UTF_8);
                // The temporary file is removed as soon as its lines are in memory.
                Files.deleteIfExists(allSHA256Sums);

                for (String sha256Line : allSHA256Lines) {
                    // A line matches if it contains the installer file name anywhere. The text
                    // before its first space is written as the expected hash, and a later match
                    // overwrites an earlier one. If no line matches, no checksum file exists and
                    // the check below fails.
                    if (sha256Line.contains(installerFileName)) {
                        Files.write(installerSHA256File.toPath(), sha256Line.split(" ")[0].getBytes());
                    }
                }

                verifyMonitor.setCurrentTaskName("Download of " + dependency.getIdentifier().label + " finished successfully. Verifying " + dependency.getIdentifier().label + " package");

                if (!verifyInstaller(installerFile, installerSHA256File, verifyMonitor)) {
                    // A downloaded package that fails the hash check has already been deleted
                    // together with its checksum file, so the next run downloads it again.
                    throw new IOException("Failed to verify " + dependency.getIdentifier().label + " installer");
                }

                verifyMonitor.done();
            } else {
                downloadMonitor.setCurrentTaskName("Download of " + dependency.getIdentifier().label + " finished successfully.");
            }
        }

        return installerFile;
    }

    /**
     * Uses 0.3 of the monitor before checking. Returns true only if the installer exists and
     * either no checksum file is expected or it exists and its hash matches. Every other outcome
     * deletes both files, so no stale or corrupt package stays cached.
     */
    private boolean verifyInstaller(File installer, File checksumFile, ProgressMonitor monitor) {
        monitor.workDone(0.3);

        // without a checksum file an existing installer is accepted as is
        if (installer.exists()) {
            if (checksumFile == null || checksumFile.exists() && verifySHA256Checksum(installer, checksumFile)) {
                return true;
            }
        }

        installer.delete();
        if (checksumFile != null) {
            checksumFile.delete();
        }

        return false;
    }

    private boolean verifySHA256Checksum(File installer, File checksumFile) {
        try {
            // The expected hash is the first line of the checksum file written by
            // prepareInstaller. Read or digest failures are logged and count as a mismatch.
            String expectedChecksum = Files.readAllLines(checksumFile.toPath(), StandardCharsets.UTF_8).get(0);

            return ResourceUtils.verifySHA256Checksum(installer, expectedChecksum);

        } catch (IOException | NoSuchAlgorithmException e) {
            LogManager.get().log(Level.WARNING, "Failed to read checksum file", e);
            return false;
        }
    }
}
