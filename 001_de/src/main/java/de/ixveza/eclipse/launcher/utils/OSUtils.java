/*
 * Answers platform questions from the JVM's OS name and data-model properties: archive extensions
 * and filename suffixes, per-user data folders, where a product executable and its .ini file sit,
 * which proxy selector applies, and how to run bundled scripts or jars. Callers share one lazily
 * created instance through get(). The OS flags are fixed when that instance is built, while
 * posixSupported can switch to false the first time the filesystem rejects POSIX permission calls;
 * from then on every regular file on a non-Windows system counts as executable. Executable lookup
 * runs from findEclipseExecutable through findExecutableByName to getExecutable and isExecutable,
 * then falls back to scanning the directory listing.
 */
package de.ixveza.eclipse.launcher.utils;

import com.github.markusbernhardt.proxy.search.desktop.gnome.GnomeProxySearchStrategy;
import com.github.markusbernhardt.proxy.search.desktop.kde.KdeProxySearchStrategy;
import com.github.markusbernhardt.proxy.search.desktop.osx.OsxProxySearchStrategy;
import com.github.markusbernhardt.proxy.search.env.EnvProxySearchStrategy;
import com.github.markusbernhardt.proxy.util.ProxyException;

import de.ixveza.eclipse.launcher.LogManager;
import de.ixveza.eclipse.launcher.behavior.Configuration;
import de.ixveza.eclipse.launcher.model.LocalEclipseInstallation;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ProxySelector;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;

public class OSUtils {

    /**
     * Used with String.matches, so the whole string must be three dot-separated digit groups:
     * "1.8.0" passes, while "1.8" or "11" is rejected.
     */
    private static final String JRE_VERSION_PATTERN = "\\d+\\.\\d+\\.\\d+";

    /**
     * Each constant carries the folder name that findSpecialFolder passes to the Windows script
     * and the one it passes to the Linux script; no name is used on Mac OS X.
     */
    public enum SpecialFolder {
        USER_STARTMENU("StartMenu", "StartMenu"), USER_AUTOSTART("Startup", "Autostart"), USER_DESKTOP("Desktop",
                "Desktop");

        public final String windowsFolderName;
        public final String linuxFolderName;

        private SpecialFolder(String windowsFolderName, String linuxFolderName) {
            this.windowsFolderName = windowsFolderName;
            this.linuxFolderName = linuxFolderName;
        }
    }

    /**
     * Field initializers run in declaration order, so OS_NAME must be assigned before the IS_OS_*
     * flags below call osNameStartsWith; moving these lines after the flags would make that call
     * see null.
     */
    private final String USER_HOME = System.getProperty("user.home");
    private final String OS_NAME = System.getProperty("os.name");
    /**
     * If the JVM does not set this property the value is null, and IS_64_BIT is then false
     * everywhere except on Mac OS X.
     */
    private final String OS_ARCH_BITS = System.getProperty("sun.arch.data.model");

    /**
     * Static, so the cached EAWT result is shared by every instance; only canExecuteEAWTCode reads
     * or sets it.
     */
    private static boolean isEAWTAvailable = false;
    private static boolean wasEAWTChecked = false;

    /**
     * The prefixes "Windows", "Linux"/"LINUX" and "Mac OS X" cannot match the same name, so
     * exactly one of the four IS_OS_* flags is true.
     */
    public final boolean IS_OS_WINDOWS = osNameStartsWith("Windows");
    public final boolean IS_OS_LINUX = osNameStartsWith("Linux") || osNameStartsWith("LINUX");
    public final boolean IS_OS_MAC_OSX = osNameStartsWith("Mac OS X");
    public final boolean IS_OS_OTHER = !IS_OS_WINDOWS && !IS_OS_LINUX && !IS_OS_MAC_OSX;
    /**
     * Mac OS X is always treated as 64-bit whatever the data model reports.
     */
    public final boolean IS_64_BIT = IS_OS_MAC_OSX || "64".equals(OS_ARCH_BITS);

    /**
     * Starts true on every non-Windows system. makeExecutable and isExecutable clear it on
     * UnsupportedOperationException, and nothing sets it back.
     */
    private boolean posixSupported = !IS_OS_WINDOWS;

    private boolean osNameStartsWith(String prefix) {
        return this.OS_NAME.startsWith(prefix);
    }

    /**
     * Only Windows gets ".exe"; Linux, Mac OS X and any other system get ".jar".
     */
    public String getExecutableArchiveExtension() {
        if (IS_OS_WINDOWS) {
            return ".exe";
        } else {
            return ".jar";
        }
    }

    /**
     * Mac OS X and Linux get ".tar.gz"; Windows and any other system get ".zip".
     */
    public String getOSGiProductArchiveExtension() {
        if (IS_OS_MAC_OSX || IS_OS_LINUX) {
            return ".tar.gz";
        } else {
            return ".zip";
        }
    }

    /**
     * For example, 64-bit Linux yields "linux-64" and 32-bit Windows yields "windows-32". An
     * unrecognised OS yields "unknown" with no architecture part.
     */
    public String getPlatformFilenameSuffix() {
        String bits = getPlatformArchSuffix();
        if (IS_OS_WINDOWS) {
            return "windows-" + bits;
        }
        if (IS_OS_MAC_OSX) {
            return "macosx-" + bits;
        }

        if (IS_OS_LINUX) {
            return "linux-" + bits;
        }
        return "unknown";
    }

    /**
     * Mac OS X always yields "macosx.cocoa.x86_64", because IS_64_BIT is true there; 32-bit
     * Windows yields "win32.win32.x86".
     */
    public String getOSGiFilenameSuffix() {
        String bits = getOSGiArchSuffix();
        if (IS_OS_WINDOWS) {
            return "win32.win32." + bits;
        }
        if (IS_OS_MAC_OSX) {
            return "macosx.cocoa." + bits;
        }

        if (IS_OS_LINUX) {
            return "linux.gtk." + bits;
        }
        return "unknown";
    }

    public String getPlatformArchSuffix() {
        return IS_64_BIT ? "64" : "32";
    }

    public String getOSGiArchSuffix() {
        return IS_64_BIT ? "x86_64" : "x86";
    }

    public File getUserHome() {
        return new File(USER_HOME);
    }

    private static OSUtils instance;

    /**
     * Builds the instance on the first call and stores it in the static field; later calls return
     * that stored instance. The field is read once into a local so the null check and the return
     * use the same value.
     */
    public static OSUtils get() {
        OSUtils osUtils = instance;
        if (osUtils == null) {
            osUtils = new OSUtils();
            instance = osUtils;
        }

        return osUtils;
    }

    public String removeFileTypeOfExecutable(String file) {
        if (file == null) {
            return null;
        }

        // Removes every occurrence of each extension anywhere in the string, not only at the end,
        // e.g. "eclipse.exe" becomes "eclipse".
        return file.replace(".exe", "").replace(".sh", "").replace(".app", "");
    }

    /**
     * Tries to find the eclipse executable inside of the specified installation
     * directory. This method will first search for a file that is named
     * "eclipse" with the extension added depending on the {@link OSUtils}
     * instance. If no matching file could be found, all files will be checked if
     * they are executable and if a "*.ini" file is located beside them. If no
     * executable matches these conditions the first executable will be
     * returned.
     * 
     * @param installDir
     * @return The first match based on the criteria above or
     *         <code>null</code> if the installation directory does not exist.
     */
    public File findEclipseExecutable(File installDir) {
        // Passing a null hint means only the built-in candidate names are tried before the
        // directory scan.
        return findEclipseExecutable(null, installDir);
    }

    /**
     * If Mac OS X, then return the containing application if file is part of an
     * application bundle. Otherwise, return the provided file.
     * 
     * @param file
     *            a file on mac os x which is possibly part of an application
     *            (.app)
     * @return the application if the file is part of an application or the
     *         provided file if it isn't
     */
    public File findMacAppIfAvailable(File file) {
        // Walks up through parent directories until it reaches one whose name ends in ".app", e.g.
        // /Applications/Foo.app/Contents/MacOS/foo resolves to /Applications/Foo.app. On other
        // systems the argument comes back unchanged.
        if (IS_OS_MAC_OSX && file.getAbsolutePath().contains(".app")) {
            if (file.getName().endsWith(".app")) {
                return file;
            } else {
                return findMacAppIfAvailable(file.getParentFile());
            }
        }
        return file;
    }

    /**
     * On Windows and Linux a bundled script runs with the folder name, and its first output line
     * is returned. On Mac OS X and other systems the processor stays null, nothing runs, and null
     * is returned.
     */
    public String findSpecialFolder(SpecialFolder specialFolder) throws FileNotFoundException, IOException {
        IOUtils.OutputProcessorWithResult<String> processor = null;
        if (IS_OS_WINDOWS) {
            processor = new IOUtils.SimpleLineOutputProcessor();
            executeScriptFile("specialFolder.vbs", processor, specialFolder.windowsFolderName);
        } else if (IS_OS_LINUX) {
            processor = new IOUtils.SimpleLineOutputProcessor();
            executeScriptFile("specialFolder-linux.sh", processor, specialFolder.linuxFolderName);
        }

        return processor != null ? processor.first() : null;
    }

    /**
     * Tries to find the eclipse executable inside of the specified installation
     * directory. This method will first search for a file that is named after
     * the provided name hint. If no match is found it will search for "eclipse"
     * and other known product names in the given folder. If again no matching
     * file is found all files will be checked if they are executable and if a
     * "*.ini" file is located beside them. If no executable matches these
     * conditions the first executable will be returned.
     * 
     * @param nameHint
     * @param installDir
     * @return The first match based on the criteria above or
     *         <code>null</code> if the installation directory does not exist.
     */
    public File findEclipseExecutable(String nameHint, File installDir) {
        // Outside Mac OS X a path to a file, such as the executable itself, is swapped for its
        // parent directory, so callers can pass either one. On Mac OS X a bundle path is kept as
        // given.
        if (!IS_OS_MAC_OSX && installDir != null) {
            if (!installDir.isDirectory() && installDir.getParentFile() != null
                    && installDir.getParentFile().isDirectory()) {
                installDir = installDir.getParentFile();
            }
        }

        // installDir is dereferenced here whatever the check above did, so callers must pass a
        // non-null directory or file.
        if (installDir.isDirectory()) {
            File executable = findExecutableByName(nameHint, installDir);

            // A candidate found by name is accepted only if it is a regular file; otherwise the
            // directory listing is scanned.
            if (null != executable && executable.isFile()) {
                return executable;
            } else {
                File firstExecutable = null;
                File[] list = installDir.listFiles();
                if (list != null) {
                    // check the eclipse.ini
                    // check the eclipse.exe
                    // check first executable
                    // check foreach *.app if it has a "Eclipse" or "MacOS"
                    // dir
                    for (File file : list) {
                        // Entries whose name contains "uninstall", in any case, are skipped so an
                        // uninstaller is never chosen.
                        if (!file.getName().toLowerCase().contains("uninstall")) {
                            if (isExecutable(file)) {
                                String baseName;
                                // On Windows isExecutable accepts only names ending in ".exe", so
                                // dropping the last four characters removes exactly that
                                // extension: "eclipse.exe" becomes "eclipse", and then
                                // "eclipse.ini" is checked.
                                if (IS_OS_WINDOWS) {
                                    baseName = file.getName().substring(0, file.getName().length() - 4);
                                } else {
                                    baseName = file.getName();
                                }
                                File iniFile = new File(installDir, baseName + ".ini");
                                // An executable with a matching .ini beside it wins at once.
                                // Otherwise the first executable in listing order is remembered,
                                // and listFiles guarantees no particular order.
                                if (iniFile.isFile()) {
                                    return file;
                                } else {
                                    if (firstExecutable == null) {
                                        firstExecutable = file;
                                    }
                                }
                            } else if (IS_OS_MAC_OSX && file.isDirectory() && file.getName().endsWith(".app")) {
                                File appExeDir = new File(file, "Contents/MacOS");
                                if (appExeDir.exists()) {
                                    return findEclipseExecutable(appExeDir);
                                }
                                appExeDir = new File(file, "Contents/Eclipse");
                                if (appExeDir.exists()) {
                                    return findEclipseExecutable(appExeDir);
                                }

                            } else if (IS_OS_MAC_OSX && file.isDirectory() && file.getName().equals("Contents")) {
                                File appExeDir = new File(file, "MacOS");
                                if (appExeDir.exists()) {
                                    return findEclipseExecutable(appExeDir);
                                }
                                appExeDir = new File(file, "Eclipse");
                                if (appExeDir.exists()) {
                                    return findEclipseExecutable(appExeDir);
                                }
                            }
                        }
                    }
                }
                // Null when no entry passed isExecutable.
                return firstExecutable;
            }
        } else {
            return null;
        }
    }

    private File findExecutableByName(String nameHint, File installDir) {
        if (nameHint != null) {
            // A hint that becomes empty after the extensions are stripped, such as ".exe", is
            // treated as no hint at all.
            nameHint = removeFileTypeOfExecutable(nameHint);
            if (nameHint.length() == 0) {
                nameHint = null;
            }
        }

        // The order matters: the hint comes first, then the built-in names, and the first
        // candidate that passes isExecutable is returned.
        String[] names = nameHint == null ? new String[] { "eclipse", "uml-lab", "umllab", "xmind" }
                : new String[] { nameHint, "eclipse", "uml-lab", "umllab", "xmind" };

        if (installDir.isDirectory()) {
            for (String name : names) {
                File executable = getExecutable(installDir, name);
                if (isExecutable(executable)) {
                    return executable;
                }
            }
        }
        return null;
    }

    public File getExecutable(File baseDir, String applicationName) {
        // Resolves the path without changing any permission bits.
        return getExecutable(baseDir, applicationName, false);
    }

    public File getExecutable(File baseDir, final String applicationName, boolean setExecutableFlag) {

        if (IS_OS_WINDOWS) {
            // On Windows the path is built with ".exe" and returned without checking that it
            // exists; setExecutableFlag has no effect here.
            return new File(baseDir, applicationName + ".exe");
        } else {
            // Lookup .app dirs on Mac OSX
            File executable = new File(baseDir, applicationName);
            // On Mac OS X, when no plain file of that name exists, the lookup turns to a bundle
            // named "<name>.app", matched without regard to case.
            if (IS_OS_MAC_OSX && !executable.isFile()) {
                final String appName = applicationName + ".app";

                // When baseDir is not itself a bundle, matching child bundles are tried in turn
                // until one yields an existing executable. If none does, executable holds the last
                // candidate tried, or the plain path if no bundle matched.
                if (!baseDir.getName().endsWith(".app")) {
                    // If not a .app, iterate through all files in the
                    // dir and stop once we've found one.
                    for (File app : baseDir.listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            return pathname.isDirectory() && pathname.getName().equalsIgnoreCase(appName);
                        }
                    })) {
                        executable = getMacOSApplicationExecutable(app, applicationName, false);
                        if (executable.exists()) {
                            break;
                        }
                    }

                } else {
                    // When baseDir is a bundle, the lookup is strict unless the bundle is named
                    // after the application. For example, "Eclipse.app" with name "eclipse"
                    // matches "eclipse.app" regardless of case, so it is not strict and the
                    // single-file fallback is allowed.
                    executable = getMacOSApplicationExecutable(baseDir, applicationName,
                            !baseDir.getName().equalsIgnoreCase(appName));
                }
            }

            // Set chmod +x only if requested.
            if (executable.exists() && setExecutableFlag) {
                makeExecutable(executable);
            }
            return executable;
        }
    }

    /**
     * Looks for Contents/MacOS/<name>. When that is missing and strict is false, a directory
     * holding exactly one entry gives that entry. Otherwise the missing path is returned, and
     * callers check exists().
     */
    private File getMacOSApplicationExecutable(File app, String defaultExecutableName, boolean strict) {
        File executableDir = getApplicationExecutableDir(app);
        File executable = new File(executableDir, defaultExecutableName);
        if (!executable.exists() && !strict) {
            if (executableDir.exists()) {
                File[] executableFiles = executableDir.listFiles();
                if (executableFiles != null && executableFiles.length == 1) {
                    executable = executableFiles[0];
                }
            }
        }
        return executable;
    }

    /**
     * Like the two methods below, this maps a bundle to a fixed subfolder on Mac OS X and returns
     * the directory itself on every other system.
     */
    public File getApplicationExecutableDir(File appDir) {
        if (IS_OS_MAC_OSX) {
            return new File(appDir, "Contents/MacOS");
        } else {
            return appDir;
        }
    }

    public File getApplicationResourcesDir(File appDir) {
        if (IS_OS_MAC_OSX) {
            return new File(appDir, "Contents/Resources");
        } else {
            return appDir;
        }
    }

    public File getEclipseContentDir(File appDir) {
        if (IS_OS_MAC_OSX) {
            return new File(appDir, "Contents/Eclipse");
        } else {
            return appDir;
        }
    }

    /**
     * @deprecated use {@link #getDefaultRoamingDataDirectory()} instead.
     */
    @Deprecated
    public File getRoamingDataDirectory() {
        return getDefaultRoamingDataDirectory();
    }

    public File getDefaultRoamingDataDirectory() {
        // In stage mode a "stage" subfolder is appended and created; the result of mkdirs is not
        // checked.
        File defaultRoamingDataDirectory = getDataDirectory("APPDATA");
        if (Configuration.isStageMode()) {
            defaultRoamingDataDirectory = new File(defaultRoamingDataDirectory, "stage");
            defaultRoamingDataDirectory.mkdirs();
        }
        return defaultRoamingDataDirectory;
    }

    public File getDefaultLocalDataDirectory() {
        // When neither LOCALAPPDATA nor APPDATA is set, both resolve to the same fallback folder,
        // so local and roaming data then share one directory.
        File defaultLocalDataDirectory = getDataDirectory("LOCALAPPDATA");
        if (Configuration.isStageMode()) {
            defaultLocalDataDirectory = new File(defaultLocalDataDirectory, "stage");
            defaultLocalDataDirectory.mkdirs();
        }
        return defaultLocalDataDirectory;
    }

    /**
     * @deprecated use {@link #getDefaultLocalDataDirectory()} instead.
     */
    @Deprecated
    public File getLocalDataDirectory() {
        return getDefaultLocalDataDirectory();
    }

    /**
     * For example, APPDATA pointing to a Roaming folder gives <Roaming>/Ixveza/Launcher. That
     * folder is created on first use, and a failed mkdirs is not reported.
     */
    private File getDataDirectory(String appData) {
        File appDataDirectory = internalGetAppDataDirectory(appData);
        // The same launcher subfolder is appended to whichever base folder was resolved, whether
        // roaming or local.
        File launcherDirectory = new File(appDataDirectory, "Ixveza/Launcher");
        if (!launcherDirectory.isDirectory()) {
            LogManager.get().log(Level.INFO,
                    "Creating file and install directory " + launcherDirectory.getAbsolutePath());
            launcherDirectory.mkdirs();
        }
        return launcherDirectory;
    }

    private File internalGetAppDataDirectory(String appData) {
        // A system property "env.<NAME>", e.g. -Denv.APPDATA=/tmp/x, takes precedence over the
        // environment variable of the same name.
        String appdataVariable = System.getProperty("env." + appData);
        if (appdataVariable == null) {
            appdataVariable = System.getenv(appData);
        }
        File appDataDirectory;
        // An empty value counts as unset. The fallback is ~/Library/Application Support if it is
        // an existing directory, else ~/.local/share/, which is returned whether or not it exists.
        if (appdataVariable != null && appdataVariable.length() > 0) {
            appDataDirectory = new File(appdataVariable);
        } else {
            File userHome = OSUtils.get().getUserHome();
            File osxAppSupport = new File(userHome, "Library/Application Support");
            if (osxAppSupport.isDirectory()) {
                appDataDirectory = osxAppSupport;
            } else {
                File linuxLocalShare = new File(userHome, ".local/share/");
                appDataDirectory = linuxLocalShare;
            }
        }
        return appDataDirectory;
    }

    public File getLocalAppaDataDirectory() {
        // Returns the base folder itself, with no launcher subfolder, no stage handling and no
        // directory creation.
        return internalGetAppDataDirectory("LOCALAPPDATA");
    }

    public File getRoamingAppDataDirectory() {
        return internalGetAppDataDirectory("APPDATA");
    }

    /**
     * Deletes depth-first. Every child is attempted even after a failure, but if any child could
     * not be deleted the directory itself is kept and false is returned.
     */
    public boolean deleteRecursive(File file) {
        if (file.isDirectory()) {
            boolean deletedAllChildren = true;
            for (File contained : file.listFiles()) {
                if (!deleteRecursive(contained)) {
                    deletedAllChildren = false;
                }
            }
            if (!deletedAllChildren) {
                return false;
            }
        }
        return file.delete();
    }

    /**
     * Ensures the native-link warning is logged at most once per instance; the missing-class
     * warning below has no such guard.
     */
    private boolean warnedOSSpecific = false;

    /**
     * Does nothing outside Windows. Native or class-loading failures are logged rather than
     * thrown, so callers can use it unconditionally.
     */
    public void registerWithTaskbar(String appID) {
        if (IS_OS_WINDOWS) {
            try {
                WindowsUtils.get().setCurrentProcessExplicitAppUserModelID(appID);

            } catch (UnsatisfiedLinkError e) {
                warnUnsatisfiedLinkError();
            } catch (NoClassDefFoundError e) {
                LogManager.get().log(Level.WARNING,
                        "Failed to initialize Windows-specific functions due to missing Java dependency.");
            }
        }
    }

    /**
     * Follows the same pattern as registerWithTaskbar: it has effect only on Windows, and linkage
     * failures are logged, not thrown.
     */
    public void setWindowTopMost(String windowTitle, boolean topMost) {

        if (IS_OS_WINDOWS) {
            try {
                WindowsUtils.get().setWindowTopMost(windowTitle, topMost);
            } catch (UnsatisfiedLinkError e) {
                warnUnsatisfiedLinkError();
            } catch (NoClassDefFoundError e) {
                LogManager.get().log(Level.WARNING,
                        "Failed to initialize Windows-specific functions due to missing Java dependency.");
            }
        }
    }

    private void warnUnsatisfiedLinkError() {
        if (!warnedOSSpecific) {
            LogManager.get().log(Level.WARNING,
                    "Failed to initialize Windows-specific functions. Probably this Windows Version is too old.");
            warnedOSSpecific = true;
        }
    }

    /**
     * "Documents" is preferred; the lowercase "documents" is used only if it exists. If neither
     * exists, the missing "Documents" path is returned.
     */
    public File getDocumentsDirectory() {
        File documents = new File(getUserHome(), "Documents");
        if (!documents.exists()) {
            File tmpDocuments = new File(getUserHome(), "documents");
            if (tmpDocuments.exists()) {
                documents = tmpDocuments;
            }
        }
        return documents;
    }

    @Deprecated
    public File getWorkspaceBase() {
        return new File(getDocumentsDirectory(), "workspaces");
    }

    @Deprecated
    public File getEclipseBase() {
        // Goes through the deprecated local-data accessor, so stage mode and directory creation
        // apply here as well.
        return new File(getLocalDataDirectory(), "installations");
    }

    /**
     * Only Windows asks the native helper; every other system reports true.
     */
    public boolean isNativeCodeAvailable() {
        if (IS_OS_WINDOWS) {
            return WindowsUtils.get().isNativeCodeAvailable();
        }
        return true;
    }

    public ProxySelector getProxySelectorForSystem() throws ProxyException {
        return getProxySelectorForSystem(null);
    }

    public ProxySelector getProxySelectorForSystem(Map<String, String> proxyConfigMap) throws ProxyException {
        ProxySelector selector = null;

        // A caller-supplied map is passed to both Windows calls as the same object, so whatever
        // getProxyConfig writes into it stays visible to the caller.
        if (proxyConfigMap == null) {
            proxyConfigMap = new LinkedHashMap<String, String>();
        }

        if (IS_OS_WINDOWS) {
            try {
                WindowsUtils.get().getProxyConfig(proxyConfigMap);
                selector = ProxyUtilities.retrieveSelectorFromWindowsConfiguration(proxyConfigMap);
            } catch (UnsatisfiedLinkError e) {
                LogManager.get().log(Level.INFO, "Operating system specific web-proxy cannot be determined.");
            }
        }

        if (IS_OS_MAC_OSX) {
            OsxProxySearchStrategy osxStrategy = new OsxProxySearchStrategy();
            selector = osxStrategy.getProxySelector();
        }

        if (IS_OS_LINUX) {
            selector = getProxySelectorForLinux();
        }

        return selector;
    }

    public ProxySelector getProxySelectorForLinux() {

        // The strategies run in order, from environment variables to GNOME and then KDE. Any
        // exception is logged at FINE and the next strategy is tried, and the result is null when
        // all three fail or return nothing.
        ProxySelector proxySelector = null;
        try {
            proxySelector = new EnvProxySearchStrategy().getProxySelector();
        } catch (Exception e) {
            LogManager.get().log(Level.FINE, "Cannot find ProxySelector via EnvProxySearchStrategy", e);
        }
        if (proxySelector == null) {
            try {
                proxySelector = new GnomeProxySearchStrategy().getProxySelector();
            } catch (Exception e) {
                LogManager.get().log(Level.FINE, "Cannot find ProxySelector via GnomeProxySearchStrategy", e);
            }
        }
        if (proxySelector == null) {
            try {
                proxySelector = new KdeProxySearchStrategy().getProxySelector();
            } catch (Exception e) {
                LogManager.get().log(Level.FINE, "Cannot find ProxySelector via KdeProxySearchStrategy", e);
            }
        }

        return proxySelector;
    }

    /**
     * Starts the jar with the JVM that runs this code, with parameters appended in order. It
     * returns as soon as the process starts, without waiting for it or reading its output.
     */
    public void executeJar(File jarFile, String... parameters) throws IOException {
        List<String> command = new ArrayList<String>();
        command.add(getRunningJava().getAbsolutePath());
        command.add("-jar");
        command.add(jarFile.getAbsolutePath());

        if (parameters != null && parameters.length > 0) {
            command.addAll(Arrays.asList(parameters));
        }

        java.lang.ProcessBuilder builder = new java.lang.ProcessBuilder(command);
        builder.start();
    }

    public File getRunningJava() {
        // Built from java.home with no extension added on any system.
        return new File(System.getProperty("java.home"), "bin/java");
    }

    public void executeScriptFile(String scriptName, IOUtils.OutputProcessor outputProcessor, String... parameters)
            throws IOException, FileNotFoundException {
        // Null parameters are removed first, so callers may pass optional arguments directly. The
        // script is copied from the "utils/" resource folder into the file system before it runs.
        parameters = removeNulls(parameters);
        File scriptFile = Commons.copyResourceToFileSystem("utils/" + scriptName, scriptName);
        Process process;
        try {
            if (IS_OS_WINDOWS) {
                process = WindowsUtils.get().executeScript(scriptFile, parameters);
            } else if (IS_OS_LINUX) {
                process = LinuxUtils.get().executeScript(scriptFile, parameters);
            } else if (IS_OS_MAC_OSX) {
                process = MacUtils.get().executeScript(scriptFile, parameters);
            } else {
                // An unrecognised system throws UnsupportedOperationException, and the finally
                // block still deletes the copied script.
                throw new UnsupportedOperationException();
            }
            // All output lines are passed to the processor before the process is destroyed, so the
            // processor sees the full output first.
            IOUtils.get().processStreamLines(process.getInputStream(), outputProcessor);
            process.destroy();
        } finally {
            scriptFile.delete();
        }
    }

    public File makeExecutable(File file) {
        // First asks for execute permission for everyone through setExecutable(true, false). Only
        // when that reports failure are POSIX permissions edited directly. The same file is
        // returned for chaining.
        if (!file.setExecutable(true, false)) {
            if (posixSupported) {
                try {
                    Path path = file.toPath();
                    Set<PosixFilePermission> posixFilePermissions = Files.getPosixFilePermissions(path);
                    // The POSIX path acts only when no execute bit is set at all. For example,
                    // rw-r----- (640) becomes rwxr-x--- (750), because group has read and others
                    // do not.
                    if (!posixFilePermissions.contains(PosixFilePermission.OWNER_EXECUTE) //
                            && !posixFilePermissions.contains(PosixFilePermission.GROUP_EXECUTE) //
                            && !posixFilePermissions.contains(PosixFilePermission.OTHERS_EXECUTE)) {
                        // Execution for the owner is required to run eclipse,
                        // if at least one execution permission is already set
                        // we assume the correct permission groups are set for
                        // the application to run.
                        posixFilePermissions.add(PosixFilePermission.OWNER_EXECUTE);

                        // Group and others get the executable permission
                        // wherever they already have the read permission.
                        if (posixFilePermissions.contains(PosixFilePermission.GROUP_READ)) {
                            posixFilePermissions.add(PosixFilePermission.GROUP_EXECUTE);
                        }
                        if (posixFilePermissions.contains(PosixFilePermission.OTHERS_READ)) {
                            posixFilePermissions.add(PosixFilePermission.OTHERS_EXECUTE);
                        }
                        Files.setPosixFilePermissions(path, posixFilePermissions);
                    }
                } catch (IOException e) {
                    // Failure is only logged at FINE, so callers cannot tell from the return value
                    // whether the flag was set.
                    LogManager.get().log(Level.FINE, "Unable to set executable flag for file {0}.",
                            file.getAbsolutePath());
                } catch (UnsupportedOperationException ex) {
                    // Clearing the flag also changes isExecutable, which from then on treats every
                    // non-Windows regular file as executable.
                    posixSupported = false;
                    LogManager.get().log(Level.WARNING,
                            "POSIX filesystem support unavailable. Assuming all files to be executable.");
                }
            }
        }
        return file;
    }

    public boolean isExecutable(File file) {
        // Directories and missing paths are never executable, whatever the platform.
        if (!file.isFile()) {
            return false;
        }
        if (IS_OS_WINDOWS) {
            // Windows decides by a case-insensitive ".exe" suffix alone.
            return file.getName().toLowerCase().endsWith(".exe");
        } else {
            if (posixSupported) {
                try {
                    Set<PosixFilePermission> posixFilePermissions = Files.getPosixFilePermissions(file.toPath());
                    // Any one of the owner, group or others execute bits is enough.
                    return posixFilePermissions.contains(PosixFilePermission.OWNER_EXECUTE)
                            || posixFilePermissions.contains(PosixFilePermission.GROUP_EXECUTE)
                            || posixFilePermissions.contains(PosixFilePermission.OTHERS_EXECUTE);
                } catch (IOException e) {
                    LogManager
                            .get()
                            .log(Level.FINE,
                                    "Unable to read permissions for file {0}. Assuming file is not executable.",
                                    file.getAbsolutePath());
                    // An unreadable permission set counts as not executable, unlike the
                    // unsupported-POSIX case below, which falls through to true.
                    return false;
                } catch (UnsupportedOperationException ex) {
                    posixSupported = false;
                    LogManager.get().log(Level.WARNING,
                            "POSIX filesystem support unavailable. Assuming all files to be executable.");
                }
            }
        }
        // Non-POSIX filesystems do not support executable file permissions.
        // Hence all files are perceived as executable.
        return true;
    }

    public String findJRE(boolean preferJDK, boolean is64bit, String minVersion, String maxVersion) {
        // minVersion is required and maxVersion is optional, but both must match the three-part
        // pattern, e.g. "1.8.0"; a value like "1.8" throws IllegalArgumentException.
        if (minVersion == null || !minVersion.matches(JRE_VERSION_PATTERN)) {
            throw new IllegalArgumentException("Expecting minVersion to be of the form 'number.number.number'.");
        }

        if (maxVersion != null && !maxVersion.matches(JRE_VERSION_PATTERN)) {
            throw new IllegalArgumentException("Expecting maxVersion to be of the form 'number.number.number'.");
        }

        // Only Windows searches for a runtime, through native code. Other systems, and a missing
        // native library, give null.
        if (IS_OS_WINDOWS) {
            try {
                return WindowsUtils.get().findJRE(preferJDK, is64bit, minVersion, maxVersion);
            } catch (UnsatisfiedLinkError e) {
                LogManager.get().log(Level.WARNING, "Failed to list JREs on windows due to missing native code.");
                return null;
            }
        } else {
            return null;
        }
    }

    public File getLauncherDocIcons() {

        // Resolving the local data directory creates the launcher folder if needed, so even this
        // path lookup can touch the disk.
        File localDataDirectory = OSUtils.get().getDefaultLocalDataDirectory();
        String extractedIconName = "mac_launcher_icon.icns";
        return new File(localDataDirectory.getAbsolutePath() + System.getProperty("file.separator")
                + extractedIconName);
    }

    /**
     * On Mac OS X, extracts the dock icon from the given launcher archive into
     * the local data directory, unless it has been extracted already.
     * 
     * @param localExecutableArchive
     */
    public void prepareMacDockIcon(File localExecutableArchive) {
        // if current OS is MAC OS X
        if (OSUtils.get().IS_OS_MAC_OSX) {
            File launcherIcon = getLauncherDocIcons();
            // An existing icon file skips extraction, so it normally happens once. On an
            // IOException the partial file is deleted so the next call tries again.
            if (!launcherIcon.exists()) {
                // Extract the icon from the launcher file
                try {
                    extractLauncherDockIcon(localExecutableArchive, launcherIcon);
                } catch (IOException e) {
                    launcherIcon.delete();
                    LogManager.get().log(Level.WARNING, "Could not extract Dock icon from launcher jar.");
                }
            }
        }
    }

    private void extractLauncherDockIcon(File localExecutableArchive, File launcherIcon) throws IOException {
        // The target is created empty first. If the jar has no matching entry, outputStream stays
        // null and the finally block deletes this empty file, so no exception is raised and a
        // later call retries.
        launcherIcon.createNewFile();// create the file
        JarFile jarFile = new JarFile(localExecutableArchive);
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                JarEntry jarEntry = entries.nextElement();
                String iconPackagedName = "html/img/launcherIcon.icns";
                // Only the exact entry name matches; the remaining entries are still enumerated
                // after a match.
                if (iconPackagedName.equals(jarEntry.getName())) {
                    inputStream = jarFile.getInputStream(jarEntry);
                    outputStream = new FileOutputStream(launcherIcon);
                    while (inputStream.available() > 0) {
                        outputStream.write(inputStream.read());
                    }
                }
            }
        } finally {
            // Streams are closed before the jar, and the empty placeholder is deleted only when no
            // output stream was ever opened.
            if (inputStream != null)
                inputStream.close();
            if (outputStream != null)
                outputStream.close();
            else
                launcherIcon.delete();
            jarFile.close();
        }
    }

    public List<String> getMacDockArguments() {
        List<String> args = new ArrayList<String>();
        // Non-Mac systems get an empty list. On Mac OS X the argument points at the icon path
        // whether or not the icon has been extracted yet.
        if (get().IS_OS_MAC_OSX) {
            args.add("-Xdock:icon=" + getLauncherDocIcons().getAbsolutePath());
        }
        return args;
    }

    public boolean canExecuteEAWTCode() {
        if (!wasEAWTChecked) {
            try {
                // Loading the class by name is the probe; any Throwable, such as
                // ClassNotFoundException or a linkage error, leaves the cached value unchanged.
                Class.forName("com.apple.eawt.Application");
                isEAWTAvailable = true;
            } catch (Throwable e) {
                // ignore
            }
        }
        return isEAWTAvailable;
    }

    public File locateEclipseAreaFromExecutable(File executable) {
        // Windows and Linux use the executable's parent directory. Mac OS X and other systems use
        // the parent only if it holds ".eclipseproduct"; otherwise they try Contents/Eclipse
        // beside the executable's folder.
        if (!IS_OS_LINUX && !IS_OS_WINDOWS) {
            File execParent = executable.getParentFile();
            File eclipseProduct = new File(execParent, ".eclipseproduct");
            if (eclipseProduct.exists()) {
                return execParent;
            }
            File contentsFolder = execParent.getParentFile();
            File eclipseFolderInsideApp = new File(contentsFolder, "Eclipse");
            if (eclipseFolderInsideApp.exists() && eclipseFolderInsideApp.isDirectory()) {
                return eclipseFolderInsideApp;
            }
            // Last fallback: the directory that contains the .app bundle, e.g.
            // /Applications/X.app/Contents/MacOS/x resolves to /Applications.
            File appFolder = contentsFolder.getParentFile();
            File appFolderContainer = appFolder.getParentFile();
            return appFolderContainer;
        } else {
            return executable.getParentFile();
        }

    }

    public File locateEclipseIniExecutable(File executable) {
        // ".ini" is appended before the extensions are stripped, so "eclipse.exe" becomes
        // "eclipse.exe.ini" and then "eclipse.ini".
        String iniFileName = removeFileTypeOfExecutable(executable.getName() + ".ini");
        File iniBesideEclipse = new File(executable.getParentFile(), iniFileName);
        if (iniBesideEclipse.exists()) {
            return iniBesideEclipse;
        }
        File macOSFolder = executable.getParentFile();
        File contentsFolder = macOSFolder.getParentFile();
        File eclipseFolderInsideApp = new File(contentsFolder, "Eclipse");
        if (eclipseFolderInsideApp.exists() && eclipseFolderInsideApp.isDirectory()) {
            // Returns the path inside Contents/Eclipse without checking that the .ini file exists
            // there; a missing file surfaces later when it is opened.
            return new File(eclipseFolderInsideApp, iniFileName);
        }

        throw new IllegalStateException("Could not locate ini file for eclipse executable "
                + executable.getAbsolutePath());
    }

    public boolean isValidEclipseInstallation(File executable) {
        if (executable.exists()) {
            try {
                // On Mac OS X the given path is treated as the bundle and searched without a hint.
                // Elsewhere the file name is the hint and its parent directory is the home.
                String nameHint = IS_OS_MAC_OSX ? null : executable.getName();
                File eclipseHome = IS_OS_MAC_OSX ? executable : executable.getParentFile();
                File realExecutable = findEclipseExecutable(nameHint, eclipseHome);
                File iniFile = locateEclipseIniExecutable(realExecutable);
                try (InputStream inStream = new FileInputStream(iniFile)) {
                    String content = IOUtils.get().readStringFromStream(inStream);
                    // An installation counts as valid only when its .ini contains both "-startup"
                    // and "--launcher.library".
                    if (!StringUtils.isNullOrEmpty(content) && content.contains("-startup")
                            && content.contains("--launcher.library")) {
                        return true;
                    }
                }
            } catch (Exception e) {
                LogManager.get().log(Level.FINER, "Selected eclipse is invalid", e);
            }
        }
        return false;
    }

    public LocalEclipseInstallation prepareLocalEclipseInstallationFromLocation(String location,
            LocalEclipseInstallation installation) {
        // The location string serves both as the name hint and as the directory or file to search.
        File eclipseExecutable = OSUtils.get().findEclipseExecutable(location, new File(location));
        // The installation is changed only when a regular file was found; otherwise it is returned
        // exactly as passed in.
        if (eclipseExecutable != null && eclipseExecutable.isFile()) {
            installation.setExecutable(eclipseExecutable);
            installation.setLocation(OSUtils.get().locateEclipseAreaFromExecutable(eclipseExecutable).getAbsolutePath());
        }
        return installation;
    }

    /**
     * A null array gives null; otherwise a new array keeps the non-null elements in order, e.g.
     * {"a", null, "b"} becomes {"a", "b"}.
     */
    public static String[] removeNulls(String... array) {
        if (array == null) {
            return null;
        }
        ArrayList<String> list = new ArrayList<String>(array.length);
        for (String object : array) {
            if (object != null) {
                list.add(object);
            }
        }
        return list.toArray(new String[list.size()]);
    }

}
