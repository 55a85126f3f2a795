/*
 * Detects the host platform from the os.name and sun.arch.data.model properties and answers
 * platform-dependent questions from those flags: archive and filename suffixes, OSGi os/ws/arch
 * names, data and special folders, proxy selectors, JRE lookup, executable permissions and Linux
 * distribution details. The largest path locates an Eclipse launcher in an installation directory
 * by trying, in order, a given name, the p2 launcherName property, the macOS Info.plist and
 * finally any launcher-like .ini file; every step accepts a candidate only when a matching .ini is
 * found for it. The shared instance from get() caches the OS version and the parsed distribution
 * info after first use. The posixSupported flag starts true outside Windows and is switched off
 * for good once POSIX permissions prove unsupported, after which every regular file counts as
 * executable.
 */
package de.ixveza.eclipse.launcher.core.utils;

import com.github.markusbernhardt.proxy.search.desktop.gnome.GnomeProxySearchStrategy;
import com.github.markusbernhardt.proxy.search.desktop.kde.KdeProxySearchStrategy;
import com.github.markusbernhardt.proxy.search.desktop.osx.OsxProxySearchStrategy;
import com.github.markusbernhardt.proxy.search.env.EnvProxySearchStrategy;
import com.github.markusbernhardt.proxy.selector.direct.NoProxySelector;
import com.github.markusbernhardt.proxy.util.ProxyException;

import de.ixveza.eclipse.launcher.model.LocalEclipseInstallation;
import de.ixveza.eclipse.launcher.utils.BuildModeConfiguration;
import de.ixveza.eclipse.launcher.utils.IOUtils;
import de.ixveza.eclipse.launcher.utils.LinuxUtils;
import de.ixveza.eclipse.launcher.utils.LogManager;
import de.ixveza.eclipse.launcher.utils.MacUtils;
import de.ixveza.eclipse.launcher.utils.MapBuilder;
import de.ixveza.eclipse.launcher.utils.StringUtils;
import de.ixveza.eclipse.launcher.utils.WindowsUtils;
import de.ixveza.eclipse.launcher.utils.p2.OSGiVersion;
import de.ixveza.eclipse.launcher.utils.p2.P2Profile;
import de.ixveza.eclipse.launcher.utils.p2.P2ProfileVersion;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ProxySelector;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OSUtils {

	/**
	 * Keys as they appear in an os-release file; readProperties keeps file keys verbatim, so these
	 * strings must match those files exactly, and lsb-release keys are translated onto them
	 * through LSB_RELEASE_MAPPING.
	 */
	private static final String OS_RELEASE_KEY_NAME = "NAME";
	private static final String OS_RELEASE_KEY_ID = "ID";
	private static final String OS_RELEASE_KEY_PRETTY_NAME = "PRETTY_NAME";
	private static final String OS_RELEASE_KEY_VARIANT = "VARIANT";
	private static final String OS_RELEASE_KEY_VARIANT_ID = "VARIANT_ID";
	private static final String OS_RELEASE_KEY_VERSION = "VERSION";
	private static final String OS_RELEASE_KEY_VERSION_CODENAME = "VERSION_CODENAME";
	private static final String OS_RELEASE_KEY_VERSION_ID = "VERSION_ID";

	/**
	 * Extensions returned by getShortcutDatatype; the leading dot is part of each value.
	 */
	private final static String WINDOWS_SHORTCUT_DATATYPE = ".lnk";
	private final static String LINUX_SHORTCUT_DATATYPE = ".desktop";

	/**
	 * Translates lsb-release keys into their os-release equivalents so getOSDistributionName and
	 * getOSDistributionVersion read either source through the same keys; lsb keys not listed here
	 * are dropped by remapKeys.
	 */
	private final static Map<String, String> LSB_RELEASE_MAPPING = MapBuilder.<String, String> create()
			.with("DISTRIB_ID", OS_RELEASE_KEY_NAME).with("DISTRIB_RELEASE", OS_RELEASE_KEY_VERSION)
			.with("DISTRIB_CODENAME", OS_RELEASE_KEY_VERSION_CODENAME)
			.with("DISTRIB_DESCRIPTION", OS_RELEASE_KEY_PRETTY_NAME).map();

	/**
	 * User folders that findSpecialFolder resolves through a platform script; each constant
	 * carries the argument for the Windows script and the argument for the Linux script.
	 */
	public enum SpecialFolder {

		USER_STARTMENU("StartMenu", "StartMenu"), USER_AUTOSTART("Startup", "Autostart"), USER_DESKTOP("Desktop", "Desktop");

		public final String windowsFolderName;

		public final String linuxFolderName;

		/**
		 * creates a SpecialFolderInstance
		 * 
		 * @param windowsFolderName
		 *            the name of the windows Folder as defined by the windows shell
		 * @param linuxFolderName
		 *            the name of the linux Folder (according to the folder naming
		 *            scheme of the xdg user directories)
		 */
		private SpecialFolder(String windowsFolderName, String linuxFolderName) {
			this.windowsFolderName = windowsFolderName;
			this.linuxFolderName = linuxFolderName;
		}

	}

	/**
	 * Shared instance, created on the first call to get() from the running JVM's system
	 * properties.
	 */
	private static OSUtils instance;

	/**
	 * Returns the shared instance, building it from the current system properties on first use;
	 * the package-private constructors can still build separate instances for any OS name and
	 * bitness.
	 */
	public static OSUtils get() {
		OSUtils instance = OSUtils.instance;
		if (instance == null) {
			instance = new OSUtils();
			OSUtils.instance = instance;
		}
		return instance;
	}

	/**
	 * Set to true by canExecuteEAWTCode once loading the EAWT class has succeeded.
	 */
	private boolean isEAWTAvailable = false;
	private boolean wasEAWTChecked = false;

	private final String USER_HOME;

	private final String OS_NAME;
	private final String OS_ARCH_BITS;

	/**
	 * Flags fixed at construction. The three name prefixes cannot match the same string, so
	 * exactly one of the four OS flags is true.
	 */
	public final boolean IS_OS_WINDOWS;
	public final boolean IS_OS_LINUX;
	public final boolean IS_OS_MAC_OSX;
	public final boolean IS_OS_OTHER;
	public final boolean IS_64_BIT;

	/**
	 * Starts as !IS_OS_WINDOWS and is only ever switched to false, by makePosixExecutable or
	 * getPosixFilePermissions when the file system throws UnsupportedOperationException for POSIX
	 * attributes; isExecutable and makeExecutable then stop consulting permission bits.
	 */
	private boolean posixSupported;

	/**
	 * Caches for getOSVersion and getOSInfo; null means not yet computed.
	 */
	private String osVersion;
	private Map<String, String> osInfo;

	/**
	 * Derives all platform flags from the OS name prefix. Example: osName "Linux" with bits "32"
	 * gives IS_OS_LINUX true and IS_64_BIT false; osName "Mac OS X" gives IS_64_BIT true whatever
	 * bits says. osName must not be null, since the prefix checks call startsWith on it.
	 */
	OSUtils(String osName, String bits) {
		USER_HOME = System.getProperty("user.home");
		OS_NAME = osName;
		OS_ARCH_BITS = bits;
		IS_OS_WINDOWS = osNameStartsWith("Windows");
		IS_OS_LINUX = osNameStartsWith("Linux") || osNameStartsWith("LINUX");
		IS_OS_MAC_OSX = osNameStartsWith("Mac OS X");
		IS_OS_OTHER = !IS_OS_WINDOWS && !IS_OS_LINUX && !IS_OS_MAC_OSX;
		// macOS counts as 64-bit unconditionally; elsewhere only the exact string "64" counts, so
		// a null data-model property yields 32-bit.
		IS_64_BIT = IS_OS_MAC_OSX || "64".equals(OS_ARCH_BITS);

		posixSupported = !IS_OS_WINDOWS;
	}

	OSUtils() {
		// sun.arch.data.model holds the JVM data model such as "32" or "64"; when it is null,
		// IS_64_BIT is false except on macOS.
		this(System.getProperty("os.name"), System.getProperty("sun.arch.data.model"));
	}

	private boolean osNameStartsWith(String prefix) {
		return OS_NAME.startsWith(prefix);
	}

	/**
	 * Launcher archives are .exe files on Windows and runnable jars on every other system.
	 */
	public String getExecutableArchiveExtension() {
		if (IS_OS_WINDOWS) {
			return ".exe";
		} else {
			return ".jar";
		}
	}

	/**
	 * Product archives are tarballs on macOS and Linux and zip files on Windows and any other
	 * system.
	 */
	public String getOSGiProductArchiveExtension() {
		if (IS_OS_MAC_OSX || IS_OS_LINUX) {
			return ".tar.gz";
		} else {
			return ".zip";
		}
	}

	/**
	 * Example: a 64-bit Linux instance returns "linux-64"; unrecognised systems return "unknown"
	 * without any bitness.
	 */
	public String getPlatformFilenameSuffix() {
		String bits = getPlatformArchSuffix();
		if (IS_OS_WINDOWS) {
			return "windows-" + bits;
		} else if (IS_OS_MAC_OSX) {
			return "macosx-" + bits;
		} else if (IS_OS_LINUX) {
			return "linux-" + bits;
		} else {
			return "unknown";
		}
	}

	/**
	 * Builds a dot-separated os, windowing-system and architecture triple, for example
	 * "linux.gtk.x86_64" on 64-bit Linux or "macosx.cocoa.x86_64" on macOS, where IS_64_BIT is
	 * always true.
	 */
	public String getOSGiFilenameSuffix() {
		String bits = getOSGiArchSuffix();
		String os = getOSGiOsName();
		if (IS_OS_WINDOWS) {
			return os + ".win32." + bits;
		} else if (IS_OS_MAC_OSX) {
			return "macosx.cocoa." + bits;
		} else if (IS_OS_LINUX) {
			return "linux.gtk." + bits;
		} else {
			return "unknown";
		}
	}

	/**
	 * "64" or "32" from IS_64_BIT, used by getPlatformFilenameSuffix.
	 */
	public String getPlatformArchSuffix() {
		return IS_64_BIT ? "64" : "32";
	}

	/**
	 * Only x86 architectures are named: a 64-bit flag maps to x86_64 and everything else to x86.
	 */
	public String getOSGiArchSuffix() {
		return IS_64_BIT ? "x86_64" : "x86";
	}

	/**
	 * OSGi windowing-system name: win32, cocoa or gtk, and "unknown" on other systems.
	 */
	public String getOSGiWsName() {
		if (IS_OS_WINDOWS) {
			return "win32";
		} else if (IS_OS_MAC_OSX) {
			return "cocoa";
		} else if (IS_OS_LINUX) {
			return "gtk";
		} else {
			return "unknown";
		}
	}

	/**
	 * OSGi operating-system name: win32, macosx or linux, and "unknown" on other systems.
	 */
	public String getOSGiOsName() {
		if (IS_OS_WINDOWS) {
			return "win32";
		} else if (IS_OS_MAC_OSX) {
			return "macosx";
		} else if (IS_OS_LINUX) {
			return "linux";
		} else {
			return "unknown";
		}
	}

	/**
	 * Built from the user.home value read once at construction.
	 */
	public File getUserHome() {
		return new File(USER_HOME);
	}

	/**
	 * Removes every occurrence of ".exe", ".sh" and ".app" anywhere in the name, not only a
	 * trailing one; for example "eclipse.exe" becomes "eclipse". Null passes through as null.
	 */
	public String removeFileTypeOfExecutable(String file) {
		if (file == null) {
			return null;
		}
		return file.replace(".exe", "").replace(".sh", "").replace(".app", "");
	}

	/**
	 * Overload without a name hint, so the search begins with the p2 launcherName step.
	 */
	public File findEclipseExecutable(File installDir) {
		return findEclipseExecutable(null, installDir);
	}

	/**
	 * On macOS returns the nearest ancestor-or-self whose name ends in ".app", e.g.
	 * .../Eclipse.app/Contents/MacOS/eclipse yields .../Eclipse.app. If the ".app" text comes from
	 * some other path component, the recursion instead returns the first ancestor whose path no
	 * longer contains ".app"; on other systems the file is returned unchanged.
	 */
	public File findMacAppIfAvailable(File file) {

		if (IS_OS_MAC_OSX) {
			// We may have a URI referencing an Eclipse installation within an
			// app
			if (file != null && file.getAbsolutePath().contains(".app")) {
				if (file.getName().endsWith(".app")) {
					return file;
				} else {
					File parentApp = findMacAppIfAvailable(file.getParentFile());
					return parentApp == null ? file : parentApp;
				}
			}
		}

		return file;
	}

	/**
	 * Runs a bundled script that prints the folder path and returns its first output line; Windows
	 * passes the shell folder name and Linux the xdg name. On macOS and other systems no script
	 * runs and null is returned.
	 */
	public String findSpecialFolder(SpecialFolder specialFolder) throws FileNotFoundException, IOException {
		IOUtils.OutputProcessorWithResult<String> processor = null;
		if (IS_OS_WINDOWS) {
			processor = new IOUtils.SimpleLineOutputProcessor();
			// The script name is a resource under utils/ that executeScriptFile copies out, runs
			// and deletes again.
			executeScriptFile("specialFolder.vbs", processor, specialFolder.windowsFolderName);
		} else if (IS_OS_LINUX) {
			processor = new IOUtils.SimpleLineOutputProcessor();
			executeScriptFile("specialFolder-linux.sh", processor, specialFolder.linuxFolderName);
		}

		return processor != null ? processor.first() : null;
	}

	/**
	 * Tries to find the corresponding Eclipse executable by trying out previous
	 * and additional settings that can be inferred from the Eclipse
	 * installation itself.
	 * 
	 * <p/>
	 * It may be possible that neither the <code>executableName</code> nor any
	 * information provided by the installation itself may be enough to
	 * correctly determine the executable. Suitable additional hints may include
	 * (in searched order):
	 * <ol>
	 * <li><code>executableName</code>: By default, the app or executable is
	 * named identically to the product.</li>
	 * <li>
	 * The p2 touchpoint data of the startup product may provide additional
	 * information. The <code>eclipse.touchpoint.launcherName</code> entry is
	 * most reliable.</li>
	 * <li>
	 * There may exist an Eclipse ini file with a similar name. The ini could
	 * then be validated for similar behavior, like containing the expected
	 * startup library. Hereby the potential executable should reside within the
	 * same folder as the ini file. On Mac, the executable may reside inside an
	 * app folder instead.</li>
	 * </ol>
	 */
	public File findEclipseExecutable(String executableName, File installDir) {

		File executable;
		// A file argument is replaced by its parent directory; a missing path, or a file whose
		// parent is not a directory, ends the search with null before any step runs.
		File realInstallDir = resolveInstallDir(installDir);
		if (realInstallDir == null || !realInstallDir.isDirectory()) {
			return null;
		}

		/*
		 * 1. Use hint from executable name
		 */
		executable = findEclipseExecutableByName(executableName, realInstallDir);
		if (executable != null) {
			return executable;
		}

		/*
		 * 2. Use hint from launcher name
		 */
		executable = findEclipseExecutableFromP2TouchpointName(realInstallDir);
		if (executable != null) {
			return executable;
		}

		/*
		 * 3. Read MacOS Bundle manifest
		 */
		if (IS_OS_MAC_OSX) {
			// Only on macOS: uses the CFBundleExecutable of the app bundle that contains
			// realInstallDir, accepted only when an ini is found next to it or in the bundle's
			// Eclipse content folder.
			executable = findEclipseExecutableFromMacOSAppManifest(realInstallDir);
			if (executable != null) {
				return executable;
			}
		}

		/*
		 * 4. Find ini file with similar name
		 */
		executable = findEclipseExecutableByExistingIni(realInstallDir);
		if (executable != null) {
			return executable;
		}
		return null;
	}

	/**
	 * Derives the app bundle from installDir via getEclipseAppDir and reads the executable name
	 * from its Info.plist; the result counts only when findEclipseIni also locates a matching ini.
	 */
	private File findEclipseExecutableFromMacOSAppManifest(File installDir) {
		File appDir = getEclipseAppDir(installDir);
		if (appDir != null) {
			File executable = getMacOSApplicationExecutable(appDir, null);
			if (executable != null && findEclipseIni(executable) != null) {
				return executable;
			}
		}
		return null;
	}

	/**
	 * Reads the newest p2 profile version of the installation and feeds its
	 * eclipse.touchpoint.launcherName property into the name-based search. A configuration area
	 * without config.ini ends the step with null before the profile is touched; any exception
	 * while reading is logged as a warning and treated as no hint.
	 */
	private File findEclipseExecutableFromP2TouchpointName(File installDir) {
		Map<String, String> properties = null;
		try {
			LocalEclipseInstallation eclipse = new LocalEclipseInstallation();
			eclipse.setLocation(installDir.getAbsolutePath());

			File configurationArea = eclipse.getConfigurationArea();
			File config = new File(configurationArea, "config.ini");
			if (!config.isFile()) {
				return null;
			}

			de.ixveza.eclipse.launcher.utils.P2Profile liveP2Profile = eclipse.getP2Profile();
			// The profile found by the installation is reopened from its location as the
			// p2-package P2Profile, which exposes versions and their properties.
			P2Profile p2Profile = liveP2Profile == null ? null : new P2Profile(liveP2Profile.getLocation());
			P2ProfileVersion latestVersion = p2Profile == null ? null : p2Profile.getLatestVersion();
			properties = latestVersion == null ? null : latestVersion.getProperties();
		} catch (Exception e) {
			LogManager.get().log(Level.WARNING, "Failed to read P2 profile data for installation {0}",
					installDir.getAbsoluteFile(), e);
		}
		if (properties != null) {
			final String executableName = properties.get("eclipse.touchpoint.launcherName");
			File executable = executableName == null ? null : findEclipseExecutableByName(executableName, installDir);
			if (executable != null) {
				return executable;
			}
		}
		return null;
	}

	/**
	 * The name is stripped of .exe/.sh/.app, resolved through getEclipseExecutable with the
	 * executable flag forced on, and accepted only if isExecutable agrees afterwards. A null name,
	 * or one that is empty after stripping such as ".exe", yields null.
	 */
	private File findEclipseExecutableByName(String executableName, File installDir) {
		if (executableName != null) {
			executableName = removeFileTypeOfExecutable(executableName);
			if (executableName.length() != 0) {
				File executable = getEclipseExecutable(installDir, executableName, true);
				if (executable != null && isExecutable(executable)) {
					return executable;
				}
			}
		}
		return null;
	}

	/**
	 * Example: "eclipse.ini" gives "eclipse", "a.b.ini" gives "a.b", and a name without a dot is
	 * returned whole.
	 */
	private String getFilenameWithoutSuffix(String nameWithSuffix) {
		int suffixSeparatorIndex = nameWithSuffix.lastIndexOf('.');
		return suffixSeparatorIndex > -1 ? nameWithSuffix.substring(0, suffixSeparatorIndex) : nameWithSuffix;
	}

	/**
	 * Example: "eclipse.ini" gives "ini", "eclipse." gives an empty string, and "eclipse" gives
	 * null, which the ini search treats as a suffix-less executable.
	 */
	private String getFilenameSuffix(String nameWithSuffix) {
		int suffixSeparatorIndex = nameWithSuffix.lastIndexOf('.');
		return suffixSeparatorIndex > -1 ? nameWithSuffix.substring(suffixSeparatorIndex + 1) : null;
	}

	/**
	 * Two passes over the directory's regular files. The first collects base names of .ini files
	 * whose content passes isValidEclipseIni; the suffix test is case-sensitive, so ".INI" is
	 * ignored. The second returns the first file with a known executable extension, or no suffix,
	 * whose base name is in that set: for example eclipse.ini with eclipse on Linux, or
	 * eclipse.ini with eclipse.exe on Windows. Order follows listFiles, which the platform does
	 * not specify.
	 */
	private File findEclipseExecutableByExistingIni(File installDir) {
		if (installDir == null || !installDir.isDirectory()) {
			LogManager.get().log(Level.WARNING,
					"Failed to search for Eclipse executable in {0}, since the directory does not exist.",
					installDir.getAbsolutePath());
			return null;
		}

		Set<String> iniNames = new LinkedHashSet<>();
		for (File file : installDir.listFiles()) {
			if (file.isDirectory()) {
				continue;
			}
			if (Objects.equals(getFilenameSuffix(file.getName()), "ini")) {
				try {
					if (isValidEclipseIni(file)) {
						iniNames.add(getFilenameWithoutSuffix(file.getName()));
					}
				} catch (IOException e) {
					LogManager.get().log(Level.WARNING,
							"Failed to check content of {0} while looking for Eclipse executable",
							file.getAbsolutePath(), e);
				}
			}
		}
		Set<String> knownExecutableSuffixes = new LinkedHashSet<>(Arrays.asList(getExecutableExtensions()));
		for (File file : installDir.listFiles()) {
			if (file.isDirectory()) {
				continue;
			}
			String suffix = getFilenameSuffix(file.getName());
			// An empty or missing suffix always qualifies, so on Windows an extensionless file
			// with a matching ini name is accepted as well.
			if (StringUtils.isNullOrEmpty(suffix) || knownExecutableSuffixes.contains("." + suffix)) {
				String filenameWithoutSuffix = getFilenameWithoutSuffix(file.getName());
				if (iniNames.contains(filenameWithoutSuffix)) {
					return file;
				}
			}
		}
		return null;
	}

	/**
	 * Normalises the search root: null or non-existent gives null, a directory is returned as is,
	 * and a file is replaced by its parent directory, e.g. /opt/eclipse/eclipse becomes
	 * /opt/eclipse.
	 */
	private static File resolveInstallDir(File installDir) {
		if (installDir == null) {
			return null;
		}
		if (!installDir.exists()) {
			return null;
		}
		if (!installDir.isDirectory()) {
			File parentDir = installDir.getParentFile();
			if (parentDir == null || !parentDir.isDirectory()) {
				return null;
			}
			installDir = parentDir;
		}
		return installDir;
	}

	/**
	 * Same lookup without changing file permissions.
	 */
	public File getEclipseExecutable(File baseDir, String applicationName) {
		return getEclipseExecutable(baseDir, applicationName, false);
	}

	/**
	 * Builds the expected launcher path, name.exe on Windows, the bare name elsewhere, or the
	 * executable inside a matching .app bundle on macOS, and returns it only if it is a regular
	 * file for which findEclipseIni finds an ini; otherwise null. On Windows the executable flag
	 * is never set, since isExecutable there looks only at the extension.
	 */
	public File getEclipseExecutable(File baseDir, String applicationName, boolean setExecutableFlag) {
		File executable;
		if (IS_OS_WINDOWS) {
			executable = new File(baseDir, applicationName + ".exe");
			setExecutableFlag = false;
		} else {
			executable = new File(baseDir, applicationName);
			if (IS_OS_MAC_OSX) {
				// A bundle executable replaces the plain path only when found; otherwise the plain
				// baseDir/applicationName candidate is still checked.
				File appExecutable = getExecutableFromMacOSApp(baseDir, applicationName);
				if (appExecutable != null) {
					executable = appExecutable;
				}
			}
		}
		if (!executable.isFile()) {
			executable = null;
		} else {
			File ini = findEclipseIni(executable);
			if (ini == null || !ini.isFile()) {
				executable = null;
			}
		}
		// Applied after validation, so only a confirmed launcher has its permissions changed.
		if (setExecutableFlag && executable != null) {
			makeExecutable(executable);
		}

		return executable;
	}

	/**
	 * When baseDir lies in an Eclipse app bundle, that bundle is used: if its path already
	 * contains the application name, ignoring case, the Info.plist executable name is read;
	 * otherwise applicationName itself is looked up in Contents/MacOS. Without such a bundle,
	 * child directories named applicationName.app, compared ignoring case, are searched and the
	 * loop stops at the first whose manifest names an existing executable.
	 */
	private File getExecutableFromMacOSApp(File baseDir, final String applicationName) {
		File appDir = getEclipseAppDir(baseDir);
		if (appDir != null) {
			boolean matchingAppName = appDir.toString().toLowerCase().contains(applicationName.toLowerCase());
			return getMacOSApplicationExecutable(appDir, matchingAppName ? null : applicationName);
		}
		File executable = null;
		// There may be various candidates in the same folder. To find the
		// correct candidate, our best guess
		// is to look for the application name.
		final String appName = applicationName + ".app";
		for (File app : baseDir.listFiles(new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				return pathname.isDirectory() && pathname.getName().equalsIgnoreCase(appName);
			}

		})) {
			executable = getMacOSApplicationExecutable(app, null);
			if (executable.exists()) {
				break;
			}
		}
		return executable;
	}

	/**
	 * Combines the executable directory (Contents/MacOS on macOS, the app itself elsewhere) with
	 * either the given name or, when that is null, the CFBundleExecutable from Info.plist; returns
	 * null unless the resulting file exists.
	 */
	private File getMacOSApplicationExecutable(File app, String defaultExecutableName) {
		File executableDir = getApplicationExecutableDir(app);
		String executableName = defaultExecutableName;
		if (executableName == null) {
			executableName = findMacOSManifestExecutable(app);
			if (executableName == null) {
				return null;
			}
		}

		File executable = new File(executableDir, executableName);
		if (executable.exists()) {
			return executable;
		}

		return null;
	}

	private static String findMacOSManifestExecutable(File app) {
		/*
		 * Search executable name in the Info.plist XML. Sadly this does not
		 * happen thanks to an existing XML library, but by applying a regular
		 * expression with whitespaces. This should work if the XML was valid.
		 */
		File infoPlist = new File(app, "Contents/Info.plist");
		if (!infoPlist.isFile()) {
			LogManager.get().log(Level.FINE, "Application {0} does not contain a manifest", app.getAbsolutePath());
			return null;
		}

		try {
			String contents;
			try (InputStream in = new FileInputStream(infoPlist)) {
				contents = IOUtils.get().readStringFromStream(in);
			}
			// Captures the text of the <string> element following the CFBundleExecutable key,
			// allowing whitespace and line breaks around each tag; only the first match is used.
			// Example: <key>CFBundleExecutable</key> <string>eclipse</string> yields "eclipse".
			Matcher matcher = Pattern
					.compile("<key>[\\r\\n\\s]*CFBundleExecutable[\\r\\n\\s]*</key>"
							+ "[\\r\\n\\s]*<string>[\\r\\n\\s]*(?<executable>[^<\\r\\n]+)[\\r\\n\\s]*</string>",
							Pattern.MULTILINE | Pattern.DOTALL)
					.matcher(contents);
			if (matcher.find()) {
				return matcher.group("executable");
			}
		} catch (IOException ex) {
			// Read failures are logged and treated like a missing entry.
			LogManager.get().log(Level.WARNING, "Failed to parse {0}", infoPlist.getAbsolutePath(), ex);
		}
		return null;
	}

	/**
	 * Inside a macOS bundle binaries live under Contents/MacOS; on other systems the directory
	 * itself is used.
	 */
	public File getApplicationExecutableDir(File appDir) {
		if (IS_OS_MAC_OSX) {
			return new File(appDir, "Contents/MacOS");
		}
		return appDir;
	}

	/**
	 * Bundle resources live under Contents/Resources on macOS; other systems use the directory
	 * itself.
	 */
	public File getApplicationResourcesDir(File appDir) {
		if (IS_OS_MAC_OSX) {
			return new File(appDir, "Contents/Resources");
		}
		return appDir;
	}

	/**
	 * On macOS, for a directory that is not itself an Eclipse root, prefers the bundle's
	 * Contents/Eclipse folder and then the parent directory when that parent is an Eclipse root;
	 * otherwise, and on all other systems, the argument is returned unchanged.
	 */
	public File getEclipseContentDir(File appDir) {
		if (IS_OS_MAC_OSX && !isEclipseRootDir(appDir)) {
			File eclipseContents = new File(appDir, "Contents/Eclipse");
			if (eclipseContents.isDirectory()) {
				return eclipseContents;
			}
			File parentDir = appDir.getParentFile();
			if (isEclipseRootDir(parentDir)) {
				return parentDir;
			}
		}
		return appDir;
	}

	/**
	 * A directory counts as an Eclipse root when it holds a .eclipseproduct marker or
	 * configuration/config.ini; null never does.
	 */
	private static boolean isEclipseRootDir(File eclipseDir) {
		if (eclipseDir == null) {
			return false;
		}
		File eclipseProductFile = new File(eclipseDir, ".eclipseproduct");
		if (eclipseProductFile.exists()) {
			return true;
		}
		File configIni = new File(eclipseDir, "configuration/config.ini");
		if (configIni.exists()) {
			return true;
		}
		return false;
	}

	/**
	 * returns the parent of the executable file, if a parent is available,
	 * otherwise it returns the executable file. If we are running on a mac,
	 * it'll try to find the Eclipse installation within a "standalone"
	 * installation's branding app. if the parent is not available and we are
	 * not running on a mac, then the file itself is returned.
	 * 
	 * @return the parent of the executable file, if a parent is available,
	 *         otherwise it returns the executable file
	 */
	public File getEclipseAppDir(File executable) {
		// On macOS an enclosing Eclipse .app bundle takes precedence over the parent directory.
		if (IS_OS_MAC_OSX) {
			File appDir = getEclipseMacOSAppDir(executable);
			if (appDir != null) {
				return appDir;
			}
		}
		// Non-existent paths and directories are returned unchanged; only an existing file is
		// replaced by its parent.
		if (!executable.exists() || executable.isDirectory() || executable.getParentFile() == null) {
			return executable;
		}
		return executable.getParentFile();
	}

	/**
	 * Examines the path itself and up to four ancestors for a name ending in ".app". The first
	 * such bundle is returned only if its Contents/Eclipse is an Eclipse root or its parent is
	 * one; otherwise the search ends with null without looking further up. Example:
	 * .../Eclipse.app/Contents/MacOS/eclipse reaches Eclipse.app after three steps.
	 */
	private File getEclipseMacOSAppDir(File executable) {
		File appDir = executable;
		int depth = 0;
		while (depth < 5 && appDir != null) {
			if (!appDir.getPath().endsWith(".app")) {
				// First search upwards for .app bundle
				appDir = appDir.getParentFile();
				depth++;
				continue;
			}
			if (isEclipseRootDir(new File(appDir, "Contents/Eclipse"))) {
				// This is an app with an Eclipse application inside, so it's
				// not the whole installation
				return appDir;
			}
			// Check if the current folder is an Eclipse installation, meaning
			// that
			// we're inside the /Contents/Eclipse folder
			File parentDir = appDir.getParentFile();
			if (parentDir != null && isEclipseRootDir(parentDir)) {
				return appDir;
			}
			break;
		}
		return null;
	}

	/**
	 * Returns the roaming data directory that is associated with the user and
	 * is shared between various computers within a network. Usually, this
	 * contains user-specific configuration data. Installation data should be
	 * locate in {@link #getLocalDataDirectory()} due to speed optimization
	 * reasons and possible restrictions regarding user-generated content size.
	 * 
	 * @return the data directory that is associated with the user and is shared
	 *         between various computers within a network.
	 */
	@Deprecated
	public File getRoamingDataDirectory() {
		return getDefaultRoamingDataDirectory();
	}

	/**
	 * Describes the launcher to the shared platform helper: its application name and the property
	 * keys it reports for the local and roaming data directories.
	 */
	private static final de.ixveza.platform.commons.OSUtils.Application LAUNCHER_APP = new de.ixveza.platform.commons.OSUtils.Application() {

		@Override
		public String getApplicationName() {
			return "Launcher";
		}

		@Override
		public String getLocalDataDirectoryPropertyKey() {
			return "launcher.localDataDirectory";
		}

		@Override
		public String getRoamingDataDirectoryPropertyKey() {
			return "launcher.roamingDataDirectory";
		}
	};

	/**
	 * Starts from the platform helper's roaming directory for LAUNCHER_APP and, in STAGE or
	 * DEV_STAGE build mode, moves to a "stage" or "dev" subfolder, creating it with mkdirs, so
	 * those builds keep their data apart from regular ones. Other modes return the base directory
	 * without calling mkdirs here.
	 */
	public File getDefaultRoamingDataDirectory() {

		File defaultRoamingDataDirectory = de.ixveza.platform.commons.OSUtils.getDefaultRoamingDataDirectory(LAUNCHER_APP);

		/*
		 * TODO Rather than separating the default directories only, the
		 * launcher's configuration files should be settable by environment
		 * variable.
		 */
		if (BuildModeConfiguration.getBuildMode().equals(BuildModeConfiguration.BuildMode.STAGE)) {
			defaultRoamingDataDirectory = new File(defaultRoamingDataDirectory, "stage");
			defaultRoamingDataDirectory.mkdirs();
		} else if (BuildModeConfiguration.getBuildMode().equals(BuildModeConfiguration.BuildMode.DEV_STAGE)) {
			defaultRoamingDataDirectory = new File(defaultRoamingDataDirectory, "dev");
			defaultRoamingDataDirectory.mkdirs();
		}

		return defaultRoamingDataDirectory;
	}

	/**
	 * Default value for the Launcher's private data directory that is not
	 * synchronized with other computers within a network. Usually, this
	 * directory provides faster access and is not used for storing user
	 * configuration files.
	 */
	public File getDefaultLocalDataDirectory() {
		// Applies the same build-mode separation to the local directory; the mkdirs result is
		// ignored, so a failed creation still returns the path.
		File defaultLocalDataDirectory = de.ixveza.platform.commons.OSUtils.getDefaultLocalDataDirectory(LAUNCHER_APP);

		/*
		 * TODO Rather than separating the default directories only, the
		 * launcher's configuration files should be settable by environment
		 * variable.
		 */
		if (BuildModeConfiguration.getBuildMode().equals(BuildModeConfiguration.BuildMode.STAGE)) {
			defaultLocalDataDirectory = new File(defaultLocalDataDirectory, "stage");
			defaultLocalDataDirectory.mkdirs();
		} else if (BuildModeConfiguration.getBuildMode().equals(BuildModeConfiguration.BuildMode.DEV_STAGE)) {
			defaultLocalDataDirectory = new File(defaultLocalDataDirectory, "dev");
			defaultLocalDataDirectory.mkdirs();
		}

		return defaultLocalDataDirectory;
	}

	/**
	 * Returns the local data directory that is not synchronized with other
	 * computers within a network. Usually, this directory provides faster
	 * access and is used for storing all Launcher-related files, especially
	 * installation data. User configuration files are stored in the roaming
	 * data directory.
	 * 
	 * @return the local data directory that is not synchronized with other
	 *         computers within a network
	 */
	@Deprecated
	public File getLocalDataDirectory() {
		return getDefaultLocalDataDirectory();
	}

	/**
	 * Set after the first warning, so repeated native failures log only once per instance.
	 */
	private boolean warnedOSSpecific = false;

	private void warnUnsatisfiedLinkError(Throwable e) {
		if (!warnedOSSpecific) {
			LogManager.get().log(Level.WARNING,
					"Failed to initialize Windows-specific functions. Probably this Windows Version is too old.", e);
			warnedOSSpecific = true;
		}
	}

	/**
	 * Prefers ~/Documents and falls back to ~/documents only if the former is missing and the
	 * latter exists; otherwise the non-existent ~/Documents path is returned.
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
		return new File(getLocalDataDirectory(), "installations");
	}

	/**
	 * Only Windows depends on native helpers; other systems always report true.
	 */
	public boolean isNativeCodeAvailable() {
		if (IS_OS_WINDOWS) {
			return WindowsUtils.get().isNativeCodeAvailable();
		}
		return true;
	}

	@SuppressWarnings("null")
	public ProxySelector getProxySelectorForSystem() throws ProxyException {
		return getProxySelectorForSystem(null);
	}
	
	/**
	 * On Windows fills proxyConfigMap, or a fresh map when null, from the native helper when it is
	 * available and converts the map into a selector; macOS and Linux use the desktop search
	 * strategies. Whatever results, including null on other systems or after an
	 * UnsatisfiedLinkError, passes through ProxyUtilities.guard before returning. A
	 * caller-supplied map is filled in place.
	 */
	@SuppressWarnings("null")
	public ProxySelector getProxySelectorForSystem(Map<String, String> proxyConfigMap) throws ProxyException {
		ProxySelector selector = null;
		if (proxyConfigMap == null) {
			proxyConfigMap = new LinkedHashMap<>();
		}
		if (IS_OS_WINDOWS) {
			try {
				if (WindowsUtils.get().isNativeCodeAvailable()) {
					WindowsUtils.get().getProxyConfig(proxyConfigMap);
				} else {
					LogManager.get().log(Level.INFO, "Operating system specific web-proxy cannot be determined.");
				}
				// Runs even when native code is unavailable, in which case the map holds only what
				// the caller supplied.
				selector = ProxyUtilities.retrieveSelectorFromWindowsConfiguration(proxyConfigMap);
			} catch (UnsatisfiedLinkError e) {
				LogManager.get().log(Level.INFO, "Operating system specific web-proxy cannot be determined.", e);
			}
		} else if (IS_OS_MAC_OSX) {
			OsxProxySearchStrategy osxStrategy = new OsxProxySearchStrategy();
			selector = osxStrategy.getProxySelector();
		} else if (IS_OS_LINUX) {
			selector = getProxySelectorForLinux();
		}

		selector = ProxyUtilities.guard(selector);

		return selector;
	}

	/**
	 * Tries environment variables first, then GNOME, then KDE settings, stopping at the first
	 * non-null selector; a failing strategy is logged at FINE and the next is tried. Never returns
	 * null: the fallback is the direct-connection NoProxySelector.
	 */
	public ProxySelector getProxySelectorForLinux() {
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

		if (proxySelector == null) {
			// Return no proxy as fail-over
			proxySelector = NoProxySelector.getInstance();
		}
		return proxySelector;
	}

	/**
	 * Starts java -jar jarFile with the given parameters on the JVM this process runs on; the
	 * child is not waited for and its output is not read here.
	 */
	public void executeJar(File jarFile, String... parameters) throws IOException {
		List<String> command = new ArrayList<>();
		command.add(getRunningJava().getAbsolutePath());
		command.add("-jar");
		command.add(jarFile.getAbsolutePath());

		if (parameters != null && parameters.length > 0) {
			command.addAll(Arrays.asList(parameters));
		}
		ProcessBuilder builder = new ProcessBuilder(command);
		builder.start();
	}

	public File getRunningJava() {
		return new File(System.getProperty("java.home"), "bin/java");
	}

	/**
	 * Copies the bundled resource utils/scriptName to the file system, runs it through the
	 * platform helper with nulls removed from parameters, passes its output lines to
	 * outputProcessor and then destroys the process. The copied file is deleted in the finally
	 * block even when running fails; on unrecognised systems UnsupportedOperationException is
	 * thrown after the copy.
	 */
	public void executeScriptFile(String scriptName, IOUtils.OutputProcessor outputProcessor,
			String... parameters) throws FileNotFoundException, IOException {

		// removeNulls returns a compacted copy, e.g. {"a", null, "b"} becomes {"a", "b"}, so
		// optional arguments can be passed as null.
		parameters = removeNulls(parameters);

		File f = ResourceUtils.copyResourceToFileSystem("utils/" + scriptName, scriptName);

		try {

			Process process = null;
			if (IS_OS_WINDOWS) {
				process = WindowsUtils.get().executeScript(f, parameters);
			} else if (IS_OS_LINUX) {
				process = LinuxUtils.get().executeScript(f, parameters);
			} else if (IS_OS_MAC_OSX) {
				process = MacUtils.get().executeScript(f, parameters);
			} else {
				throw new UnsupportedOperationException();
			}

			IOUtils.get().processStreamLines(process.getInputStream(), outputProcessor);

			process.destroy();
		} finally {
			f.delete();
		}
	}

	/**
	 * File.setExecutable(true, false) grants execute to everyone in one call. When it fails, a
	 * file system without POSIX support is assumed to run files anyway, and a POSIX one falls back
	 * to editing permission bits directly. The file is returned in every case, so callers cannot
	 * tell whether the flag was set.
	 */
	public File makeExecutable(File file) {
		if (file.setExecutable(true, false)) {
			return file;
		}
		if (!posixSupported) {
			// Legacy file system. We do only hope that all files on this file
			// system will be executable...
			return file;
		}
		return makePosixExecutable(file);
	}

	/**
	 * Leaves files that already have any execute bit alone; otherwise adds bits through
	 * addExecutablePermissions and writes the set back. IOException is logged at FINE;
	 * UnsupportedOperationException turns posixSupported off for the rest of this instance.
	 */
	private File makePosixExecutable(File file) {
		try {
			Path path = file.toPath();
			Set<PosixFilePermission> posixFilePermissions = Files.getPosixFilePermissions(path);
			if (isPosixExecutable(posixFilePermissions)) {
				return file;
			}
			addExecutablePermissions(posixFilePermissions);
			Files.setPosixFilePermissions(path, posixFilePermissions);
		} catch (IOException e) {
			LogManager.get().log(Level.FINE, "Unable to set executable flag for file {0}.", file.getAbsolutePath(), e);
		} catch (UnsupportedOperationException ex) {
			// This indicates a Linux file system supporting no POSIX
			// permissions (i.e. windows virtual machine), since no NIO Windows
			// file system was used (otherwise the above executable flag could
			// not have been false).
			posixSupported = false;
			LogManager.get().log(Level.WARNING, "POSIX filesystem support unavailable. Assuming all files to be executable.", ex);
		}
		return file;
	}

	/**
	 * Owner always gains execute; group and others gain it only where they already have read.
	 * Example: rw-r----- becomes rwxr-x---.
	 */
	private static void addExecutablePermissions(Set<PosixFilePermission> posixFilePermissions) {
		posixFilePermissions.add(PosixFilePermission.OWNER_EXECUTE);
		if (posixFilePermissions.contains(PosixFilePermission.GROUP_READ)) {
			posixFilePermissions.add(PosixFilePermission.GROUP_EXECUTE);
		}
		if (posixFilePermissions.contains(PosixFilePermission.OTHERS_READ)) {
			posixFilePermissions.add(PosixFilePermission.OTHERS_EXECUTE);
		}
	}

	/**
	 * On Windows a regular file is executable when its lower-cased name ends in one of the program
	 * or script extensions; elsewhere the POSIX bits decide while supported, and after support is
	 * switched off every regular file counts. Non-files are never executable.
	 */
	public boolean isExecutable(File file) {
		if (!file.isFile()) {
			return false;
		}
		if (IS_OS_WINDOWS) {
			String lowerName = file.getName().toLowerCase();
			for (String ext : getExecutableExtensions()) {
				if (lowerName.endsWith(ext)) {
					return true;
				}
			}
			return false;
		}
		if (posixSupported) {
			return isPosixExecutable(file);
		}
		return true;
	}

	private boolean isPosixExecutable(File file) {
		Set<PosixFilePermission> posixFilePermissions = getPosixFilePermissions(file);
		return isPosixExecutable(posixFilePermissions);
	}

	/**
	 * True when owner, group or others may execute; a null set, meaning the permissions could not
	 * be read, counts as not executable.
	 */
	private static boolean isPosixExecutable(Set<PosixFilePermission> posixFilePermissions) {
		return posixFilePermissions != null && (posixFilePermissions.contains(PosixFilePermission.OWNER_EXECUTE)
				|| posixFilePermissions.contains(PosixFilePermission.GROUP_EXECUTE)
				|| posixFilePermissions.contains(PosixFilePermission.OTHERS_EXECUTE));
	}

	/**
	 * Returns null when permissions cannot be read; an UnsupportedOperationException also switches
	 * posixSupported off, so later isExecutable calls treat every regular file as executable.
	 */
	private Set<PosixFilePermission> getPosixFilePermissions(File file) {
		Set<PosixFilePermission> posixFilePermissions = null;
		try {
			posixFilePermissions = Files.getPosixFilePermissions(file.toPath());
		} catch (IOException e) {
			LogManager.get().log(Level.FINE, "Unable to read permissions for file {0}. Assuming file is not executable.",
					file.getAbsolutePath(), e);
		} catch (UnsupportedOperationException ex) {
			// This indicates a Linux file system supporting no POSIX
			// permissions (i.e. windows virtual machine), since no NIO Windows
			// file system was used (otherwise this should have returned true).
			posixSupported = false;
			LogManager.get().log(Level.WARNING, "POSIX filesystem support unavailable. Assuming all files to be executable.",
					ex);
		}
		return posixFilePermissions;
	}

	/**
	 * Bitness defaults to this JVM's when is64bit is null. Windows asks the native helper, with
	 * the versions passed as strings and null staying null; macOS asks MacUtils for a java home
	 * using minVersion only; Linux and other systems return null. preferJDK and maxVersion take
	 * effect only on Windows.
	 */
	public String findJRE(boolean preferJDK, Boolean is64bit, OSGiVersion minVersion,
			OSGiVersion maxVersion) {
		boolean bitness = is64bit == null ? IS_64_BIT : is64bit;

		String jre = null;
		if (IS_OS_WINDOWS) {
			try {
				// A missing native library surfaces as UnsatisfiedLinkError; it is logged and the
				// result stays null.
				jre = WindowsUtils.get().findJRE(preferJDK, bitness, Objects.toString(minVersion, null), Objects.toString(maxVersion, null));
			} catch (UnsatisfiedLinkError e) {
				LogManager.get().log(Level.WARNING, "Failed to list JREs on windows due to missing native code.", e);
			}
		} else if (IS_OS_MAC_OSX) {
			jre = MacUtils.get().javaHome(minVersion, bitness);
		}

		return jre;
	}

	/**
	 * The icon path is the local data directory plus mac_launcher_icon.icns, taken from the shared
	 * instance rather than this one.
	 */
	public File getLauncherDocIcons() {
		File localDataDirectory = OSUtils.get().getDefaultLocalDataDirectory();
		return new File(
				localDataDirectory.getAbsolutePath() + System.getProperty("file.separator") + "mac_launcher_icon.icns");
	}

	/**
	 * On Windows maps script extensions to their interpreters, e.g. run.bat becomes {"cmd", "/C",
	 * path} and run.ps1 becomes {"powershell", "& \"path\""}. .exe files, other extensions and all
	 * files on other systems return null, meaning no shell prefix.
	 */
	public String[] getShellCommand(File executable) {
		if (IS_OS_WINDOWS) {
			// Only programs need no shell. For scripts a shell is needed
			String executableName = executable.getName().toLowerCase();
			if (executableName.endsWith(".exe")) {
				// Keep the shell command unset
				return null;
			}
			if (executableName.endsWith(".bat") || executableName.endsWith(".cmd")) {
				return new String[] { "cmd", "/C", executable.getAbsolutePath() };
			}
			if (executableName.endsWith(".ps1")) {
				return new String[] { "powershell", "& \"" + executable.getAbsolutePath() + "\"" };
			}
			if (executableName.endsWith(".vbs")) {
				return new String[] { "cscript", "/Nologo", executable.getAbsolutePath() };
			}
		}
		// TODO Support shell commands on linux and mac
		return null;
	}

	/**
	 * getExecutableFile tries these extensions in this order, and the ini search uses them to
	 * recognise launcher files; the empty entry outside Windows lets a bare name match.
	 */
	protected String[] getExecutableExtensions() {
		if (IS_OS_WINDOWS) {
			return new String[] { ".exe", ".bat", ".cmd", ".ps1", ".vbs" };
		}
		return new String[] { ".sh", "" };
	}

	/**
	 * Resolves executableName against baseDir unless it is absolute; an existing file is made
	 * executable if needed and returned. Otherwise each extension is appended in order, e.g. on
	 * Windows "run" is tried as run.exe, run.bat, run.cmd, run.ps1 and run.vbs, and the first
	 * existing file wins. Null when none exists.
	 */
	public File getExecutableFile(File baseDir, String executableName) {
		Path executablePath = Paths.get(executableName);
		if (!executablePath.isAbsolute()) {
			executablePath = baseDir.toPath().resolve(executablePath);
		}
		File executable = executablePath.toFile();
		if (executable.exists()) {
			if (!isExecutable(executable)) {
				makeExecutable(executable);
			}
			return executable;
		}
		String[] executableExtensions = getExecutableExtensions();
		for (String extension : executableExtensions) {
			executable = new File(baseDir, executableName + extension);
			if (executable.exists()) {
				if (!isExecutable(executable)) {
					makeExecutable(executable);
				}
				return executable;
			}
		}
		return null;
	}

	/**
	 * An existing file is made executable if needed and returned; otherwise its name is searched
	 * with the extension list inside its parent, e.g. /opt/tool/run finds /opt/tool/run.sh on
	 * Linux.
	 */
	public File getExecutableFile(File executableFile) {
		if (executableFile.exists()) {
			if (!isExecutable(executableFile)) {
				makeExecutable(executableFile);
			}
			return executableFile;
		}
		return getExecutableFile(executableFile.getParentFile(), executableFile.getName());
	}

	/**
	 * Prepare the mac Dock icon for the Launcher. If not already present, tries
	 * to extract the Dock icon from the Launcher into the doc icons
	 * 
	 * @param localExecutableArchive
	 *            the Launcher archive containing the Dock icon
	 */
	public void prepareMacDockIcon(File localExecutableArchive) {
		// Get icon for Launcher app
		if (OSUtils.get().IS_OS_MAC_OSX) {
			File launcherIcon = getLauncherDocIcons();

			// Only a missing icon triggers extraction; a failed attempt deletes the file so a
			// later call tries again.
			if (!launcherIcon.exists()) {
				// TODO: This is brittle. It's possible that we change the name
				// of the html folder
				// in the Launcher and therefore it's not found. Also, as soon
				// as we use a different
				// technique to change the icon, this will have to be changed as
				// well
				try {
					extractLauncherDockIcon(localExecutableArchive, launcherIcon);
				} catch (IOException e) {
					launcherIcon.delete();
					LogManager.get().log(Level.WARNING, "Could not extract Dock icon from launcher jar.", e);
				}
			}
		}
	}

	private static void extractLauncherDockIcon(File localExecutableArchive, File launcherIcon)
			throws IOException {
		// The target file is created before the jar is searched. It is deleted again if no entry
		// matches or the extraction fails, so prepareMacDockIcon tries again.
		launcherIcon.createNewFile();

		// Read jar entries
		try (JarFile jarFile = new JarFile(localExecutableArchive)) {

			Enumeration<JarEntry> enumEntries = jarFile.entries();
			JarEntry file;

			// Scans the entries for the exact name html/img/launcherIcon.icns; the first match is
			// written out and returns before the delete below.
			while (enumEntries.hasMoreElements()) {
				file = enumEntries.nextElement();

				// TODO: Path might change
				String iconPackagedName = "html/img/launcherIcon.icns";
				if (iconPackagedName.equals(file.getName())) {
					extractJarEntry(jarFile, file, launcherIcon);
					return;
				}
			}
		}
		launcherIcon.delete();
	}

	/**
	 * Copies the entry's bytes one at a time into the icon file, overwriting it; both streams are
	 * closed by try-with-resources.
	 */
	private static void extractJarEntry(JarFile jarFile, JarEntry file, File launcherIcon) throws IOException, FileNotFoundException {
		try (InputStream inputIcon = jarFile.getInputStream(file);
				FileOutputStream outputIconFile = new FileOutputStream(launcherIcon);) {

			while (inputIcon.available() > 0) {
				outputIconFile.write(inputIcon.read());
			}
		}
	}

	/**
	 * Produces the JVM option that points the Dock icon at the extracted icon on macOS, or an
	 * empty list elsewhere; the path is used whether or not the file exists.
	 */
	public List<String> getMacDockArguments() {
		List<String> args = new ArrayList<>();
		if (OSUtils.get().IS_OS_MAC_OSX) {
			args.add("-Xdock:icon=" + getLauncherDocIcons().getAbsolutePath());
		}
		return args;
	}

	/**
	 * True only on macOS and only when com.apple.eawt.Application can be loaded; any Throwable
	 * from loading, including linkage errors, counts as unavailable.
	 */
	public boolean canExecuteEAWTCode() {
		if (IS_OS_MAC_OSX) { 
			if (!wasEAWTChecked) {
				try {
					Class.forName("com.apple.eawt.Application");
					isEAWTAvailable = true;
				} catch (Throwable e) {
					// Assume that the class does not exist, or an error
					// occurred while accessing the class
					LogManager.get().log(Level.FINEST, "com.apple.eawt is not present", e);
				}
			}
			return isEAWTAvailable;
		} else {
			return false;
		}
	}

	/**
	 * On macOS an executable inside an Eclipse app bundle maps to the bundle's Eclipse content
	 * folder, such as Eclipse.app/Contents/Eclipse; in every other case the executable's parent
	 * directory is the Eclipse area.
	 */
	public File locateEclipseAreaFromExecutable(File executable) {
		if (IS_OS_MAC_OSX) {
			File appDir = getEclipseMacOSAppDir(executable);
			if (appDir != null) {
				return getEclipseContentDir(appDir);
			}
		}
		return executable.getParentFile();
	}

	/**
	 * Same lookup as findEclipseIni, but callers that need the ini get IllegalStateException
	 * instead of null.
	 */
	public File locateEclipseIniExecutable(File executable) {
		File iniFile = findEclipseIni(executable);
		if (iniFile != null) {
			return iniFile;
		}
		throw new IllegalStateException("Could not locate ini file for eclipse executable " + executable.getAbsolutePath());
	}

	/**
	 * Looks for the stripped executable name plus ".ini" next to the executable, e.g. eclipse.exe
	 * leads to eclipse.ini in the same folder. On macOS it then tries that name in the bundle's
	 * Eclipse content folder, e.g. Eclipse.app/Contents/MacOS/eclipse leads to
	 * Eclipse.app/Contents/Eclipse/eclipse.ini.
	 */
	private File findEclipseIni(File executable) {
		String iniFileName = removeFileTypeOfExecutable(executable.getName()) + ".ini";
		File iniFile = new File(executable.getParentFile(), iniFileName);
		if (iniFile.exists()) {
			return iniFile;
		}

		if (IS_OS_MAC_OSX) {
			File appFolder = getEclipseAppDir(executable);
			if (appFolder == null) {
				return null;
			}
			File eclipseFolderInsideApp = getEclipseContentDir(appFolder);

			if (eclipseFolderInsideApp.exists() && eclipseFolderInsideApp.isDirectory()) {
				iniFile = new File(eclipseFolderInsideApp, iniFileName);
				if (iniFile.exists()) {
					return iniFile;
				}
			}
		}
		return null;
	}

	/**
	 * Validates in three stages: locate the real launcher for the selection, check that it is the
	 * selection itself or lies beneath it, then require a launcher-like ini. On macOS the
	 * selection is the search root with no name hint; elsewhere it is taken as the executable,
	 * with its name as hint and its parent as root. Any exception along the way means invalid and
	 * is logged at FINER.
	 */
	public boolean isValidEclipseInstallation(File executable) {
		if (!executable.exists()) {
			return false;
		}
		try {
			final String nameHint = IS_OS_MAC_OSX ? null : executable.getName();
			final File eclipseHome = IS_OS_MAC_OSX ? executable : executable.getParentFile();
			final File realExecutable = findEclipseExecutable(nameHint, eclipseHome);
			validateRealExecutable(executable, realExecutable);
			final File iniFile = locateEclipseIniExecutable(realExecutable);
			return isValidEclipseIni(iniFile);
		} catch (Exception e) {
			LogManager.get().log(Level.FINER, "Selected eclipse is invalid", e);
			return false;
		}
	}

	/**
	 * Accepts an ini only if it is a regular file whose content contains both "-startup" and
	 * "--launcher.library" as plain substrings anywhere; read errors propagate to the caller.
	 */
	private static boolean isValidEclipseIni(File iniFile) throws IOException {
		if (iniFile == null || !iniFile.isFile()) {
			return false;
		}
		String content;
		try (InputStream inStream = new FileInputStream(iniFile)) {
			content = IOUtils.get().readStringFromStream(inStream);
		}

		if (StringUtils.isNullOrEmpty(content)) {
			return false;
		}
		if (!content.contains("-startup") || !content.contains("--launcher.library")) {
			return false;
		}
		return true;
	}

	/**
	 * Throws IllegalArgumentException unless realExecutable exists, is a file, and either equals
	 * executable or lies inside it; the File.separator suffix keeps /opt/ecl from matching
	 * /opt/eclipse/eclipse.
	 */
	private static void validateRealExecutable(File executable, File realExecutable) {
		if (realExecutable == null) {
			throw new IllegalArgumentException(MessageFormat.format("Executable not found in path {0}", executable.getAbsolutePath()));
		} else if (!realExecutable.exists()) {
			throw new IllegalArgumentException(MessageFormat.format("Executable {0} in path {1} does not exist",
					realExecutable.getAbsolutePath(), executable.getAbsolutePath()));
		} else if (!realExecutable.isFile()) {
			throw new IllegalArgumentException(MessageFormat.format("Executable {0} in path {1} is not a file",
					realExecutable.getAbsolutePath(), executable.getAbsolutePath()));
		} else if (!executable.equals(realExecutable)
				&& !realExecutable.getAbsolutePath().startsWith(executable.getAbsolutePath() + File.separator)) {
			throw new IllegalArgumentException(MessageFormat.format("Executable {0} does not match search path {1}",
					realExecutable.getAbsolutePath(), executable.getAbsolutePath()));
		}
	}

	/**
	 * Passes location both as the name hint and as the search root. When a launcher file is found,
	 * install receives it together with the Eclipse area derived from it; otherwise install is
	 * left unchanged. The same object is returned in both cases.
	 */
	public LocalEclipseInstallation prepareLocalEclipseInstallationFromLocation(String location,
			LocalEclipseInstallation install) {

		File eclipseExecutable = findEclipseExecutable(location, new File(location));
		if (eclipseExecutable != null && eclipseExecutable.isFile()) {

			install.setExecutable(eclipseExecutable);

			// TODO: fail gracefully if location could not be located to
			// eclipse ini?
			install.setLocation(locateEclipseAreaFromExecutable(eclipseExecutable).getAbsolutePath());

			// TODO: fail gracefully when location of install is invalid?
			return install;

		}
		return install;
	}

	/**
	 * Removes any null references in the given array.
	 * 
	 * @return a new array without null values; if <code>array == null</code>,
	 *         this method returns null
	 */
	public static String[] removeNulls(String... array) {
		if (array == null) {
			return null;
		}
		ArrayList<String> list = new ArrayList<>(array.length);
		for (String object : array) {
			if (object != null) {
				list.add(object);
			}
		}
		return list.toArray(new String[list.size()]);
	}

	/**
	 * Caches the result. Normally this is the os.version property; on Windows, when that reports
	 * "6.3" on a JVM older than 1.8.0_60, "cmd /C ver" is run instead, and the property value is
	 * kept if the command fails.
	 */
	public String getOSVersion() {
		if (osVersion != null) {
			return osVersion;
		}
		String version = System.getProperty("os.version");
		if (needsSystemVersionCall(version)) {
			try {
				version = invokeSystemVersionCommand();
			} catch (IOException e) {
				LogManager.get().log(Level.WARNING, "Error reading OS version natively, falling back to os.version system property", e);
			}
		}
		osVersion = version;
		return version;
	}

	/**
	 * Example: "6.3" on Java 1.8.0_45 triggers the command; "10.0", or any value on 1.8.0_60 and
	 * later, does not. Other systems never do.
	 */
	private boolean needsSystemVersionCall(String osVersion) {
		if (!IS_OS_WINDOWS) {
			return false;
		}
		// A reported version of 6.3 is not trusted on older Java versions
		if (!"6.3".equals(osVersion)) {
			return false;
		}
		return !isReliableSystemInfoJavaVersion();
	}

	/**
	 * Reading the array as major, minor, micro and update: a major above 1, a minor above 8, or
	 * 1.8 with micro above 0 or update at least 60 is reliable. Example: [1, 8, 0, 60] gives true,
	 * [1, 8, 0, 45] and [1, 7, 0, 80] give false.
	 */
	private boolean isReliableSystemInfoJavaVersion() {
		int[] normalizedJavaVersion = getNormalizedJavaVersion();
		return normalizedJavaVersion[0] > 1 ||
				normalizedJavaVersion[1] > 8 ||
				(normalizedJavaVersion[1] == 8 && (normalizedJavaVersion[2] > 0
						|| (normalizedJavaVersion[2] == 0 && normalizedJavaVersion[3] >= 60)));
	}

	/**
	 * Runs cmd /C ver, keeps non-blank lines that normalise to a non-empty version and returns the
	 * first such result; a non-zero exit code or an interruption becomes IOException. The result
	 * also updates the osVersion cache.
	 */
	private String invokeSystemVersionCommand() throws IOException {
		IOUtils.OutputProcessorWithResult<String> versionProcessor = new IOUtils.OutputProcessorWithResult<String>() {

			@Override
			public void line(String line) throws IOException {
				if (!"".equals(line.trim())) {
					String version = JRE.normalizeVersionString(line);
					if (!"".equals(version)) {
						addResult(version);
					}
				}
			}

		};
		Process process = new de.ixveza.eclipse.launcher.utils.ProcessBuilder().command("cmd").arg("/C").arg("ver")
				.exec(versionProcessor);
		try {
			int code = process.waitFor();
			if (code != 0) {
				throw new IOException("Command 'ver' exited with code " + code);
			}
		} catch (InterruptedException e) {
			throw new IOException("Interrupted while waiting for command 'ver' to complete", e);
		}

		osVersion = versionProcessor.first();
		return osVersion;
	}

	/**
	 * Outside Linux this is just getOSVersion. On Linux the os.version value is extended with
	 * VERSION_ID, VERSION and VERSION_CODENAME, each only if not already contained ignoring case.
	 * Example: "5.15.0" with "1.2", "1.2 (Cedar)" and "cedar" gives "5.15.0 1.2 1.2 (Cedar)", the
	 * codename being contained already.
	 */
	public String getOSDistributionVersion() {
		if (!IS_OS_LINUX) {
			return getOSVersion();
		}
		Map<String, String> osInfo = getOSInfo();

		String plainVersion = getOSVersion();
		StringBuilder fullVersion = new StringBuilder(plainVersion);

		String versionId = osInfo.get(OS_RELEASE_KEY_VERSION_ID);
		appendNew(fullVersion, versionId);

		String version = osInfo.get(OS_RELEASE_KEY_VERSION);
		appendNew(fullVersion, version);

		String versionCodename = osInfo.get(OS_RELEASE_KEY_VERSION_CODENAME);
		appendNew(fullVersion, versionCodename);

		return fullVersion.toString();
	}

	/**
	 * Starting from the os.name value, appends ID, VARIANT_ID, PRETTY_NAME, NAME and VARIANT when
	 * new. Example: "Linux" with ID "exampleos", PRETTY_NAME "ExampleOS 1.2" and NAME "ExampleOS"
	 * gives "Linux exampleos ExampleOS 1.2"; NAME is dropped because "exampleos" already appears
	 * ignoring case.
	 */
	public String getOSDistributionName() {
		String name = OS_NAME;
		if (!IS_OS_LINUX) {
			return name;
		}
		Map<String, String> osInfo = getOSInfo();

		StringBuilder fullName = new StringBuilder(name);

		String distroId = osInfo.get(OS_RELEASE_KEY_ID);
		appendNew(fullName, distroId);

		String variantId = osInfo.get(OS_RELEASE_KEY_VARIANT_ID);
		appendNew(fullName, variantId);

		String prettyName = osInfo.get(OS_RELEASE_KEY_PRETTY_NAME);
		appendNew(fullName, prettyName);

		String distroName = osInfo.get(OS_RELEASE_KEY_NAME);
		appendNew(fullName, distroName);

		String variant = osInfo.get(OS_RELEASE_KEY_VARIANT);
		appendNew(fullName, variant);

		return fullName.toString();
	}

	/**
	 * Appends the given text to the builder, separated with a space from its
	 * content, iff the given text is not contained yet in the builder, ignoring
	 * upper- and lower case letters.
	 */
	private static void appendNew(StringBuilder builder, String text) {
		if (text == null || text.length() == 0) {
			return;
		}
		int length = builder.length();
		if (length == 0) {
			builder.append(text);
			return;
		}
		// A text already present, in any letter case, is skipped, so the same value from two keys
		// appears once.
		if (containsIgnoreCase(builder, text)) {
			return;
		}
		builder.append(" ");
		builder.append(text);
	}

	/**
	 * Tries cheap exact and lower-cased-needle searches first, then a lower-cased copy of the
	 * whole builder; e.g. builder "Linux Example" contains "example" only by the last check.
	 */
	private static boolean containsIgnoreCase(StringBuilder builder, String str) {
		if (builder.length() == 0) {
			return false;
		}
		if (builder.indexOf(str) != -1) {
			return true;
		}
		String lowerCaseStr = str.toLowerCase();
		if (!str.equals(lowerCaseStr) && builder.indexOf(lowerCaseStr) != -1) {
			return true;
		}
		return builder.toString().toLowerCase().contains(lowerCaseStr);
	}

	/**
	 * Computed once per instance and only on Linux; other systems throw
	 * UnsupportedOperationException. Sources are tried in order, each only if the map is still
	 * empty: os-release, lsb-release remapped to os-release keys, the longest value from an /etc
	 * release or version file, and finally uname output as PRETTY_NAME. An empty map is cached as
	 * well.
	 */
	private Map<String, String> getOSInfo() {
		if (osInfo != null) {
			return osInfo;
		}
		if (!IS_OS_LINUX) {
			throw new UnsupportedOperationException();
		}

		Map<String, String> osInfo = new HashMap<>();
		readOSInfo(osInfo);
		if (osInfo.isEmpty()) {
			/*
			 * TODO Dispatch according to distro type
			 */
			readLsbInfo(osInfo);
		}
		if (osInfo.isEmpty()) {
			readGenericReleaseInfo(osInfo);
		}
		if (osInfo.isEmpty()) {
			readUnameInfo(osInfo);
		}
		this.osInfo = osInfo;
		return osInfo;
	}

	/**
	 * Stores the whole output of uname -o -r -s as one PRETTY_NAME value; a start failure is
	 * logged and leaves the map untouched.
	 */
	private static void readUnameInfo(Map<String, String> osInfo) {
		Process process;
		InputStream in;
		try {
			process = new de.ixveza.eclipse.launcher.utils.ProcessBuilder().command("uname").args("-o", "-r", "-s")
					.exec();
			in = process.getInputStream();
		} catch (IOException e) {
			LogManager.get().log(Level.INFO, "Error reading OS version info from uname", e);
			return;
		}
		String value = IOUtils.get().readStringFromStream(in);
		osInfo.put(OS_RELEASE_KEY_PRETTY_NAME, value);
	}

	/**
	 * Prefers /etc/os-release and falls back to /usr/lib/os-release; keys are copied verbatim, and
	 * read errors are logged and leave the map as it was.
	 */
	private static void readOSInfo(Map<String, String> osInfo) {
		File osInfoFile = new File("/etc/os-release");
		if (!osInfoFile.isFile()) {
			osInfoFile = new File("/usr/lib/os-release");
			if (!osInfoFile.isFile()) {
				return;
			}
		}

		try {
			Map<String, String> properties = readProperties(osInfoFile);
			osInfo.putAll(properties);
		} catch (IOException e) {
			LogManager.get().log(Level.INFO, "Error reading OS version info from {0}", osInfoFile.getAbsolutePath(), e);
		}
	}

	/**
	 * lsb-release keys become os-release keys through LSB_RELEASE_MAPPING, e.g. DISTRIB_ID becomes
	 * NAME and DISTRIB_DESCRIPTION becomes PRETTY_NAME; other keys are dropped.
	 */
	private static void readLsbInfo(Map<String, String> osInfo) {
		File osInfoFile = new File("/etc/lsb-release");
		if (!osInfoFile.isFile()) {
			return;
		}
		try {
			Map<String, String> properties = readProperties(osInfoFile);
			remapKeys(properties, osInfo, LSB_RELEASE_MAPPING);
		} catch (IOException e) {
			LogManager.get().log(Level.INFO, "Error reading OS version info from {0}", osInfoFile.getAbsolutePath(), e);
		}
	}

	/**
	 * Files are visited in sorted path order; the first that yields a non-null longest value
	 * supplies PRETTY_NAME and ends the search, and unreadable files are skipped.
	 */
	private static void readGenericReleaseInfo(Map<String, String> osInfo) {
		File[] releaseFiles = listReleaseFiles();
		for (File file : releaseFiles) {
			String releaseName;
			try {
				releaseName = readLongestValue(file);
			} catch (IOException e) {
				LogManager.get().log(Level.INFO, "Error reading OS version info from {0}", file.getAbsolutePath(), e);
				continue;
			}
			if (releaseName != null) {
				osInfo.put(OS_RELEASE_KEY_PRETTY_NAME, releaseName);
				return;
			}
		}
	}

	/**
	 * For each non-blank, non-comment line, strips a "key=" prefix when the key consists of
	 * letters, digits, dots, underscores or hyphens, then keeps the longest result, ties keeping
	 * the earlier line. Example: "ID=x" and "NAME=Example OS" give "Example OS", while a plain
	 * line like "Example release 1.0" is used whole. Null if every line is ignored.
	 */
	private static String readLongestValue(File file) throws IOException {
		String releaseName = null;
		List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);

		for (String line : lines) {
			line = line.trim();
			if (isIgnoreLine(line)) {
				continue;
			}
			int sep = line.indexOf("=");
			if (sep != -1 && line.substring(0, sep).trim().matches("[a-zA-Z0-9._\\-]*")) {
				line = line.substring(sep + 1).trim();
			}
			if (releaseName == null || line.length() > releaseName.length()) {
				releaseName = line;
			}
		}

		return releaseName;
	}

	/**
	 * Blank lines and lines starting with # or ; are treated as comments in the files read here.
	 */
	private static boolean isIgnoreLine(String line) {
		return line.isEmpty() || line.startsWith("#") || line.startsWith(";");
	}

	/**
	 * Lists regular readable files in /etc whose lower-cased name ends in -release or -version and
	 * does not start with a dot. An unlistable /etc gives an empty array instead of null, and the
	 * result is sorted so readGenericReleaseInfo picks deterministically.
	 */
	private static File[] listReleaseFiles() {
		File etc = new File("/etc");
		File[] releaseFiles = etc.listFiles(new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				return isReadableFile(pathname) && acceptFileName(pathname.getName());
			}

			private boolean acceptFileName(String name) {
				name = name.toLowerCase();
				return !name.startsWith(".") && (name.endsWith("-release") || name.endsWith("-version"));
			}

			private boolean isReadableFile(File pathname) {
				return pathname.isFile() && pathname.canRead();
			}
		});
		if (releaseFiles == null) {
			return new File[0];
		}
		if (releaseFiles.length == 0) {
			return releaseFiles;
		}
		Arrays.sort(releaseFiles);
		return releaseFiles;
	}

	/**
	 * Copies only entries whose key has a mapping, under the mapped key; later source entries
	 * mapping to the same target key overwrite earlier ones.
	 */
	private static <K1, K2, V> void remapKeys(Map<K1, V> source, Map<K2, V> target, Map<K1, K2> keyMapping) {
		for (Map.Entry<K1, V> entry : source.entrySet()) {
			K2 mappedKey = keyMapping.get(entry.getKey());
			if (mappedKey != null) {
				target.put(mappedKey, entry.getValue());
			}
		}
	}

	/**
	 * Parses KEY=VALUE lines split at the first '=', with both sides trimmed and file order
	 * preserved; a line without '=' becomes a key with a null value, and a repeated key keeps its
	 * last value. Example: "VERSION = 1.0=a" gives key VERSION with value "1.0=a".
	 */
	private static Map<String, String> readProperties(File propertyFile) throws IOException {
		List<String> lines = Files.readAllLines(propertyFile.toPath(), StandardCharsets.UTF_8);
		Map<String, String> properties = new LinkedHashMap<>();

		for (String line : lines) {
			line = line.trim();
			if (isIgnoreLine(line)) {
				continue;
			}
			int sep = line.indexOf("=");
			if (sep == -1) {
				properties.put(line, null);
				continue;
			}
			String key = line.substring(0, sep).trim();
			String value = line.substring(sep + 1).trim();
			properties.put(key, value);
		}

		return properties;
	}

	/**
	 * Four-element form of java.version used by isReliableSystemInfoJavaVersion.
	 */
	public int[] getNormalizedJavaVersion() {
		String javaVersion = System.getProperty("java.version");
		return JRE.getNormalizedJavaVersion(javaVersion, 4);
	}

	/**
	 * The .eclipse folder in the shared instance's user home.
	 */
	public static File getGlobalEclipseFolder() {
		return new File(OSUtils.get().getUserHome(), ".eclipse");
	}

	/**
	 * macOS and unrecognised systems have no shortcut type and throw
	 * UnsupportedOperationException.
	 */
	public String getShortcutDatatype() {
		if (IS_OS_WINDOWS) {
			return WINDOWS_SHORTCUT_DATATYPE;
		}
		if (IS_OS_LINUX) {
			return LINUX_SHORTCUT_DATATYPE;
		}
		if (IS_OS_MAC_OSX) {
			throw new UnsupportedOperationException();
		}
		throw new UnsupportedOperationException();
	}

	/**
	 * Maps the detected OS to a CSS class name; exactly one branch applies since the OS flags are
	 * mutually exclusive.
	 */
	public String getCSSClassnameForOS() {
		if (IS_OS_WINDOWS) {
			return "os-win";
		}
		if (IS_OS_LINUX) {
			return "os-linux";
		}
		if (IS_OS_MAC_OSX) {
			return "os-osx";
		}
		return "os-unknown";
	}

}
