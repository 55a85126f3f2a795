/*
 * Locates MSVCP100.dll, a Visual C++ redistributable library that the Che Vagrant environment
 * needs on Windows. findExecutable first looks beside the Vagrant executable from the list given
 * to setDependencies. It then looks in the Windows system32 folder, where the file counts only if
 * the registry's Installed value reads 1. So setDependencies must be called before findExecutable
 * for the copy shipped with Vagrant to be found. determineInstalledVersion only checks that the
 * file exists and reports a fixed version.
 */
package de.ixveza.eclipse.launcher.che.install.impl.windows;

import de.ixveza.eclipse.launcher.che.exception.CheDependencyInstallationException;
import de.ixveza.eclipse.launcher.che.exception.CheDependencyVersionException;
import de.ixveza.eclipse.launcher.che.install.CheDependency;
import de.ixveza.eclipse.launcher.che.install.InstallationFinder;
import de.ixveza.eclipse.launcher.che.install.UnsupportedOperatingSystemException;
import de.ixveza.eclipse.launcher.che.install.impl.commands.CommandException;
import de.ixveza.eclipse.launcher.core.utils.OSUtils;

import java.io.File;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

public class WindowsVcRedistInstallationFinder implements InstallationFinder.DependencyAware {

    private static final String ENV_SYSTEMROOT = "SystemRoot";
    private static final String ENV_WINDIR = "windir";
    private static final String ENV_SYSTEMROOT_DEFAULT = "C:\\Windows";
    /**
     * Resolved against the folder holding the Vagrant executable, so C:\V\bin\vagrant.exe leads to
     * C:\V\embedded\bin\MSVCP100.dll.
     */
    private static final String VAGRANT_SHIPPED_VCREDIST_DLL_PATH = "../embedded/bin/MSVCP100.dll";
    private static final String VCREDIST_DLL_PATH = "system32\\MSVCP100.dll";
    private static final String REGISTRY_KEY_32 = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\VisualStudio\\10.0\\VC\\VCRedist\\x86";
    /**
     * On 64-bit Windows, 32-bit software is registered under the Wow6432Node view. That is why
     * this key still ends in x86.
     */
    private static final String REGISTRY_KEY_64 = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Microsoft\\VisualStudio\\10.0\\VC\\VCRedist\\x86";
    /**
     * Null until setDependencies is called. transient keeps it out of Java serialization.
     */
    private transient List<CheDependency> dependencies;

    @SuppressWarnings("unchecked")
    @Override
    public File findExecutable() throws CheDependencyInstallationException {
        assertWindows();
        // A DLL shipped with Vagrant is returned without any registry check.
        File vcRedistDll = findVagrantShippedRedistDll();
        if (vcRedistDll != null) {
            return vcRedistDll;
        }
        vcRedistDll = findInstalledVcRedistDll();
        if (vcRedistDll != null && vcRedistDll.isFile()) {
            try {
                String registryKey = OSUtils.get().IS_64_BIT ? REGISTRY_KEY_64 : REGISTRY_KEY_32;
                // The result's values are compared with both "1" and "0x1", so either text form of
                // the Installed flag counts.
                Map<String, String> result = new Reg().query().key(registryKey).value("Installed").exec(null);
                for (String value : result.values()) {
                    if ("1".equals(value) || "0x1".equals(value)) {
                        return vcRedistDll;
                    }
                }
                // The registry query ran but no value read as 1, so the file on disk is reported
                // as not installed.
                return null;
            } catch (CommandException ex) {
                // Exit code 1 yields null (not found) instead of an error. Any other exit code is
                // raised as an installation exception.
                if (ex.getExitCode() == 1) {
                    return null;
                }
                throw new CheDependencyInstallationException(
                        "Something went wrong trying to locate Visual C++ redistributable libraries for the Che Vagrant environment",
                        ex);
            } catch (Exception ex) {
                throw new CheDependencyInstallationException(
                        "Something went wrong trying to locate Visual C++ redistributable libraries for the Che Vagrant environment",
                        ex);
            }
        }
        return null;
    }

    /**
     * Returns the first Vagrant dependency that has an executable and a DLL at the shipped path.
     * Returns null when dependencies were never set or none qualifies.
     */
    private File findVagrantShippedRedistDll() {
        if (dependencies == null) {
            return null;
        }
        for (CheDependency cheDependency : dependencies) {
            if (cheDependency.getIdentifier() == CheDependency.Identifier.VAGRANT && cheDependency.getExecutable() != null) {
                File vcRedistDll = new File(cheDependency.getExecutable().getParentFile(), VAGRANT_SHIPPED_VCREDIST_DLL_PATH).getAbsoluteFile();
                if (vcRedistDll.isFile()) {
                    return vcRedistDll;
                }
            }
        }
        return null;
    }

    /**
     * Runs first in both public methods, so no file or registry lookup happens on other systems.
     * The exception carries the os.name property.
     */
    private static void assertWindows() throws UnsupportedOperatingSystemException {
        if (!OSUtils.get().IS_OS_WINDOWS) {
            throw new UnsupportedOperatingSystemException("Visual C++ redistributable libraries are a Windows-only dependency",
                    System.getProperty("os.name"), "Not applicable to current OS");
        }
    }

    /**
     * The Windows folder comes from SystemRoot, then windir, then C:\Windows. For example,
     * SystemRoot=D:\Win gives D:\Win\system32\MSVCP100.dll. Returns null if that file does not
     * exist.
     */
    private File findInstalledVcRedistDll() {
        String windowsDir = System.getenv(ENV_SYSTEMROOT);
        if (windowsDir == null) {
            windowsDir = System.getenv(ENV_WINDIR);
            if (windowsDir == null) {
                windowsDir = ENV_SYSTEMROOT_DEFAULT;
            }
        }
        File vcRedistDll = new File(windowsDir, VCREDIST_DLL_PATH);
        if (vcRedistDll.isFile()) {
            return vcRedistDll;
        }
        return null;
    }

    @Override
    public String determineInstalledVersion(File installationExecutable) throws CheDependencyInstallationException {
        assertWindows();
        // Null and non-file paths get separate messages, so the second message names the missing
        // path.
        if (installationExecutable == null) {
            throw new CheDependencyVersionException("Visual C++ redistributable libraries not found");
        } else if (!installationExecutable.isFile()) {
            throw new CheDependencyVersionException(
                    MessageFormat.format("Visual C++ redistributable library {0} does not exist", installationExecutable.getAbsolutePath()));
        } else {
            // The version can't be determined, so the required one is assumed
            return "10.0";
        }
    }

    @Override
    public void setDependencies(List<CheDependency> dependenciesToInstall) {
        this.dependencies = dependenciesToInstall;
    }
}
