/*
 * Parses the launcher's command-line arguments into settings and serves them through getters.
 * processProgramArguments copies the argument list and removes each recognized flag, and its
 * value, as it reads it. It then turns each leftover -D entry into a system property; along the
 * way it may extend the class loader with -classpath entries and create data directories. Many
 * getters call checkInitialized and throw IllegalStateException until parsing has run, while
 * others return field defaults at any time. Static methods supply the default server, protocol and
 * update URL and track whether the stage server is in use.
 */
package de.ixveza.eclipse.launcher.behavior;

import de.ixveza.eclipse.launcher.LogManager;
import de.ixveza.eclipse.launcher.communication.HTTPListener;
import de.ixveza.eclipse.launcher.demo.DemoHandler;
import de.ixveza.eclipse.launcher.updater.Updater;
import de.ixveza.eclipse.launcher.utils.OSUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class Configuration {

    @SuppressWarnings("nls")
    private static final char[] ACCOUNT_PASS = new char[] { 'A', 'C', 'C', 'O', 'U', 'N', 'T', '_', 'P', 'A', 'S', 'S', '_', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R' };

    /**
     * Returns a new copy on each call, so a caller that overwrites or clears its array leaves the
     * stored characters unchanged.
     */
    public static char[] getAccountPass() {
        char[] accountPass = new char[ACCOUNT_PASS.length];
        System.arraycopy(ACCOUNT_PASS, 0, accountPass, 0, ACCOUNT_PASS.length);
        return accountPass;
    }

    /**
     * Set once the main method has processed the arguments, so that a later non-silent call from
     * the JavaFX start path returns without parsing a second time.
     */
    private boolean mainMethodInvoked;

    private boolean discoveryDisabled;
    private boolean cleanModel;
    private String profilesDownloadUrl;
    private String applicationFilterPath;
    private String modelFileName;
    private String lockFileName;
    private boolean debug;
    private boolean debugLaunchedProfile;
    private String server;
    private String protocol;
    private String updateUrlPrefix;
    private String testToBeRun;
    private String profileId;
    private String proxy;
    /**
     * These start with platform defaults; parsing replaces the roaming and local directories with
     * the -roamingdatadir/-localdatadir values or the same defaults, and documentsDirectory is
     * never reassigned.
     */
    private File roamingDataDirectory = OSUtils.get().getDefaultRoamingDataDirectory();
    private File localDataDirectory = OSUtils.get().getDefaultLocalDataDirectory();
    private File documentsDirectory = OSUtils.get().getDocumentsDirectory();
    private String classpathAddition;
    private File setupDirectory;
    private boolean hideAfterStart;
    private boolean firebugEnabled;
    private String bundlePool;

    private boolean oomphOfflineMode;
    
    /**
     * True after parsing unless -skipDeletedProfileSync was given; before parsing it holds false.
     */
    private boolean processDeletedProfiles;

    private File localUpdateFile;
    private boolean ssoAutoLoginEnabled;
    private String launcherProtocolArg;

    @SuppressWarnings("nls")
    private static final String SERVER = "marketplace.vendor.example";

    @SuppressWarnings("nls")
    private static final String SERVER_PROTOCOL = "https";

    @SuppressWarnings("nls")
    private static final String UPDATE_SITE_URL = "https://marketplace.vendor.example/update/profiles";

    /**
     * Returns the server.
     *
     * @return String
     */
    public static String getDefaultServer() {
        String server = SERVER;
        // Falls back to the literal host only when the constant still equals the token "{server}";
        // with the constant as written the branch is not taken.
        if ("{server}".equals(SERVER)) { //$NON-NLS-1$
            server = "marketplace.vendor.example";
        }
        return server;
    }

    /**
     * Returns the serverProtocol.
     *
     * @return String
     */
    public static String getDefaultServerProtocol() {
        String protocol = SERVER_PROTOCOL;
        // Same token check as getDefaultServer, for the protocol constant.
        if ("{serverprotocol}".equals(SERVER_PROTOCOL)) { //$NON-NLS-1$
            protocol = "https"; //$NON-NLS-1$
        }
        return protocol;
    }

    /**
     * Returns the updateSiteUrlPrefix.
     *
     * @return String
     */
    public static String getDefaultUpdateSiteUrlPrefix() {
        String updatesiteurl = UPDATE_SITE_URL;
        // Same token check, for the update site constant.
        if ("{updatesiteurl}".equals(updatesiteurl)) { //$NON-NLS-1$
            updatesiteurl = "http://marketplace.vendor.example/update/profiles"; //$NON-NLS-1$
        }
        return updatesiteurl;
    }

    /**
     * Static, so it is shared by every Configuration instance and reflects the server from the
     * most recent parse.
     */
    private static boolean isStageMode = false;
    
    /**
     * Returns true if the server is set to stage server. 
     * 
     * @return boolean
     */
    public static boolean isStageMode() {
        // Also true when the default server itself is the stage host, so the answer does not
        // depend on arguments having been parsed.
        return isStageMode || Configuration.getDefaultServer().toLowerCase().equals("marketplace-stage.vendor.example");
    }
    
    /**
     * Helper method to set the Build Mode dependent of the Server set,
     * needs to be called AFTER the (final) server is set!
     * @param serverString
     */
    private static void setBuildModeByServer(String serverString) {
        // Must run after server holds its final value. For example, "-server
        // Marketplace-Stage.vendor.example" lowercases to the stage host and sets the flag to
        // true; a null server sets it to false.
        isStageMode = serverString != null && serverString.toLowerCase().equals("marketplace-stage.vendor.example");
    }

    public void processProgramArguments(final boolean mainMethod, final List<String> args) {
        processProgramArguments(mainMethod, args, false);
    }

    /**
     * With silent set, the main/JavaFX bookkeeping, the recording of original arguments and the
     * final log line are all skipped, but every setting is still parsed.
     */
    public void processProgramArguments(final boolean mainMethod, final List<String> args, final boolean silent) {
        if (!silent) {
            if (mainMethod) {
                mainMethodInvoked = true;
            } else {
                // The main method already parsed these arguments; returning here keeps the JavaFX
                // call from resetting the values.
                if (mainMethodInvoked) {
                    LogManager.get().log(Level.FINEST, "JavaFX start method invoked."); //$NON-NLS-1$
                    return;
                }
                LogManager.get().log(Level.INFO, "Application started via JavaFX Main" + args + "."); //$NON-NLS-1$ //$NON-NLS-2$
            }
            Updater.setOriginalArguments(args);

        }

        // Works on a copy so the caller's list is untouched. Each step removes what it consumes,
        // so the loop at the end sees only unrecognized entries.
        final List<String> parseArgs = new ArrayList<>(args);
        cleanModel = parseArgs.remove("-clean"); //$NON-NLS-1$
        debug = parseArgs.remove("-debug"); //$NON-NLS-1$
        firebugEnabled = parseArgs.remove("-firebug"); //$NON-NLS-1$
        debugLaunchedProfile = parseArgs.remove("-debug-profile"); //$NON-NLS-1$
        server = processParameterValue(parseArgs, "-server", getDefaultServer()); //$NON-NLS-1$
        // Placed directly after the server is read, because setBuildModeByServer needs the final
        // server value.
        setBuildModeByServer(server);
        discoveryDisabled = parseArgs.remove("-no-discovery"); //$NON-NLS-1$
        protocol = processParameterValue(parseArgs, "-protocol", getDefaultServerProtocol()); //$NON-NLS-1$
        updateUrlPrefix = processParameterValue(parseArgs, "-update-url", null); //$NON-NLS-1$
        applicationFilterPath = processParameterValue(parseArgs, "-serverFilterPath", "profiles"); //$NON-NLS-1$ //$NON-NLS-2$
        // The literal value "empty" stands for an empty filter path; without -serverFilterPath the
        // path is "profiles".
        applicationFilterPath = applicationFilterPath.equals("empty") ? "" : applicationFilterPath; //$NON-NLS-1$ //$NON-NLS-2$
        // Relies on debug having been read above. The file is "model.ser" only when -debug is
        // absent and the build timestamp is non-zero; otherwise it is "model-debug.ser". This
        // assignment also marks the configuration as initialized for checkInitialized.
        modelFileName = processParameterValue(parseArgs, "-modelfile", !debug && Updater.getBuildTimeStamp() != 0 ? "model.ser" : "model-debug.ser"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        lockFileName = processParameterValue(parseArgs, "-lockfile", ".lock"); //$NON-NLS-1$ //$NON-NLS-2$
        // The given directories may be created here; if creation fails, the
        // IllegalArgumentException propagates out of processProgramArguments.
        roamingDataDirectory = processParameterValueDirectory(parseArgs, "-roamingdatadir", OSUtils.get().getDefaultRoamingDataDirectory());
        localDataDirectory = processParameterValueDirectory(parseArgs, "-localdatadir", OSUtils.get().getDefaultLocalDataDirectory());
        hideAfterStart = parseArgs.remove("-hide"); //$NON-NLS-1$
        profileId = processParameterValue(parseArgs, "-profile", null); //$NON-NLS-1$
        profilesDownloadUrl = processParameterValue(parseArgs, "-profilesDownloadUrl", null);
        proxy = processParameterValue(parseArgs, "-proxy", null); //$NON-NLS-1$
        classpathAddition = processParameterValue(parseArgs, "-classpath", null); //$NON-NLS-1$
        // Runs immediately after -classpath is read, so the class loader is extended while the
        // arguments are still being parsed.
        addClassPath();
        testToBeRun = processParameterValue(parseArgs, "-test", null); //$NON-NLS-1$
        // A relative path is resolved against getLocalDataDirectory(), which calls
        // checkInitialized. That works only because modelFileName was set earlier in this method.
        // Example: without -setupdir, the path becomes <localDataDirectory>/setup-<arch suffix>.
        final String setupDirectoryPath = processParameterValue(parseArgs, "-setupdir", "setup-" + OSUtils.get().getPlatformArchSuffix()); //$NON-NLS-1$ //$NON-NLS-2$
        setupDirectory = new File(setupDirectoryPath);
        if (!setupDirectory.isAbsolute()) {
            setupDirectory = new File(getLocalDataDirectory(), setupDirectoryPath);
        }
        // "-pool" alone gives "true", "-pool /x" gives "/x", "-pool -offline" gives "true" and
        // leaves -offline for the next step, and no -pool gives null.
        bundlePool = processOptionalParameterValue(parseArgs, "-pool", null, "true"); //$NON-NLS-1$

        oomphOfflineMode = parseArgs.remove("-offline"); //$NON-NLS-1$

        // Inverted flag: deleted profiles are processed unless -skipDeletedProfileSync is present.
        processDeletedProfiles = !parseArgs.remove("-skipDeletedProfileSync"); //$NON-NLS-1$

        final String localUpdate = processParameterValue(parseArgs, "-localUpdate", null); //$NON-NLS-1$
        localUpdateFile = localUpdate != null ? new File(localUpdate) : null;
        ssoAutoLoginEnabled = parseArgs.remove("-sso"); //$NON-NLS-1$
        // the request (path and query) a protocol link hands to the running launcher
        launcherProtocolArg = processParameterValue(parseArgs, "-launcherProtocol", null); //$NON-NLS-1$

        // Process properties
        for (final String arg : parseArgs) {
            // Example: "-Dfoo=bar" sets property foo to "bar", and "-Dflag" sets flag to "true".
            // Other leftover arguments are ignored.
            if (arg.startsWith("-D")) //$NON-NLS-1$
            {
                String key = arg.substring(2);
                String value = "true"; //$NON-NLS-1$
                final int i = key.indexOf('=');
                // The check uses i > 0, so "-D=x" has no key before the '=' and sets the property
                // "=x" to "true".
                if (i > 0) {
                    value = key.substring(i + 1);
                    key = key.substring(0, i);
                }
                System.setProperty(key, value);
            }
        }
        if (!silent) {
            LogManager.get().log(Level.FINEST, "BundlePool: " + bundlePool + " OomphOfflineMode: " + oomphOfflineMode); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Adds each entry of the -classpath value to this class's loader. It works only when that
     * loader is a URLClassLoader; otherwise it just logs.
     */
    private void addClassPath() {
        if (classpathAddition == null) {
            return;
        }
        final String[] split = classpathAddition.split(";"); //$NON-NLS-1$
        final ClassLoader classLoader = getClass().getClassLoader();
        if (classLoader instanceof URLClassLoader) {
            URLClassLoader urlClassLoader = (URLClassLoader) classLoader;
            // this is a hack: the protected addURL method is invoked via reflection
            Method addUrlMethod;
            try {
                // addURL is protected on URLClassLoader, so it is made accessible through
                // reflection and then invoked once per entry.
                addUrlMethod = URLClassLoader.class.getDeclaredMethod("addURL", new Class<?>[] { URL.class }); //$NON-NLS-1$
                addUrlMethod.setAccessible(true);
                for (String entry : split) {
                    File file = new File(entry);
                    URL url;
                    // Existing paths become file URLs, and any other entry is parsed as a URL. A
                    // malformed entry throws into the catch below, which skips the remaining
                    // entries; entries added before it stay added.
                    if (file.exists()) {
                        url = file.toURI().toURL();
                    } else {
                        LogManager.get().log(Level.INFO, "File " + file.getAbsolutePath() + " does not exist - using URL:"); //$NON-NLS-1$ //$NON-NLS-2$
                        url = new URL(entry);
                    }
                    LogManager.get().log(Level.INFO, "Amending classpath with " + url); //$NON-NLS-1$
                    addUrlMethod.invoke(urlClassLoader, url);
                }
            } catch (Exception ex) {
                LogManager.get().log(Level.SEVERE, "Error amending classpath.", ex); //$NON-NLS-1$
            }
        } else {
            LogManager.get().log(Level.INFO, "Cannot amend classpath - no URLClassLoader.");
        }
    }

    /**
     * Returns defaultDir when the flag is absent. Otherwise the value is resolved against
     * defaultDir if it is relative, and the directory is created if it is missing.
     */
    private File processParameterValueDirectory(final List<String> args, final String flag, final File defaultDir) {
        final String directoryName = processParameterValue(args, flag, null);
        File dir;
        if (directoryName != null) {
            dir = new File(directoryName);
            if (!dir.isAbsolute()) {
                dir = new File(defaultDir, directoryName);
            }
            // If a plain file already exists at the path, isDirectory is false and mkdirs fails,
            // so this also throws.
            if (!dir.isDirectory()) {
                LogManager.get().log(Level.FINE, "Creating data directory {0}.", dir.getPath()); //$NON-NLS-1$
                if (!dir.mkdirs()) {
                    throw new IllegalArgumentException("Cannot create data directory " + dir.getPath()); //$NON-NLS-1$
                }
            }

        } else {
            dir = defaultDir;
        }
        return dir;
    }

    /**
     * Consumes the flag together with the following element. Example: ["-a","-lockfile","x"]
     * returns "x" and leaves ["-a"]. A flag given as the last element is not consumed, stays in
     * the list and yields the default.
     */
    private String processParameterValue(final List<String> args, final String flag, final String defaultValue) {
        final int index = args.indexOf(flag);
        if (index >= 0 && args.size() > index + 1) {
            // The value is removed before the flag, so index + 1 still points at the value when it
            // is taken out.
            final String value = args.remove(index + 1);
            args.remove(index);
            return value;
        }
        return defaultValue;
    }

    /**
     * Like processParameterValue, but the value is optional: the flag alone gives
     * defaultValueIfNoValueProvided, and a missing flag gives defaultValueIfMissing.
     */
    private String processOptionalParameterValue(final List<String> args, final String flag, final String defaultValueIfMissing,
            final String defaultValueIfNoValueProvided) {
        final int index = args.indexOf(flag);
        if (index >= 0) {
            String value = defaultValueIfNoValueProvided;
            if (args.size() > index + 1) {
                final String nextValue = args.get(index + 1);
                // A following argument that starts with "-" is treated as the next flag and left
                // in the list.
                if (nextValue != null && !nextValue.startsWith("-")) { //$NON-NLS-1$
                    args.remove(index + 1);
                    value = nextValue;
                }
            }
            args.remove(index);
            return value;
        }
        return defaultValueIfMissing;
    }

    public boolean isDiscoveryDisabled() {
        checkInitialized();
        return discoveryDisabled;
    }

    public boolean isCleanModel() {
        checkInitialized();
        return cleanModel;
    }

    public String getProfilesDownloadUrl() {
        checkInitialized();
        return profilesDownloadUrl;
    }

    public String getApplicationFilterPath() {
        checkInitialized();
        return applicationFilterPath;
    }

    public String getModelFileName() {
        checkInitialized();
        return modelFileName;
    }

    /**
     * modelFileName serves as the marker: it stays null until processProgramArguments has assigned
     * it.
     */
    private void checkInitialized() {
        if (modelFileName == null) {
            throw new IllegalStateException("Configuration not yet initialized!"); //$NON-NLS-1$
        }
    }

    public String getLockFileName() {
        checkInitialized();
        return lockFileName;
    }

    public boolean isDebug() {
        checkInitialized();
        return debug;
    }

    public boolean isDebugLaunchedProfile() {
        checkInitialized();
        return debugLaunchedProfile;
    }

    public String getServer() {
        checkInitialized();
        return server;
    }

    public String getProtocol() {
        checkInitialized();
        return protocol;
    }

    public String getUpdateUrlPrefix() {
        checkInitialized();
        return updateUrlPrefix;
    }

    public String getTestToBeRun() {
        checkInitialized();
        return testToBeRun;
    }

    public String getProxy() {
        checkInitialized();
        return proxy;
    }

    /**
     * Does not call checkInitialized, and a later processProgramArguments call overwrites the
     * value.
     */
    public void setCleanModel(final boolean option) {
        this.cleanModel = option;
    }

    /**
     * Both getters used here call checkInitialized, so this throws before parsing.
     */
    public File getModelStorageFile() {
        return new File(getRoamingDataDirectory(), getModelFileName());
    }

    public File getRoamingDataDirectory() {
        checkInitialized();
        return roamingDataDirectory;
    }

    public File getLocalDataDirectory() {
        checkInitialized();
        return localDataDirectory;
    }

    public String getClasspathAddition() {
        checkInitialized();
        return classpathAddition;
    }

    public File getEclipseBase() {
        return new File(getLocalDataDirectory(), "installations"); //$NON-NLS-1$
    }

    /**
     * Does not call checkInitialized and returns null before parsing.
     */
    public File getSetupDirectory() {
        return setupDirectory;
    }

    public File getWorkspaceBase() {
        return new File(getDocumentsDirectory(), "workspaces"); //$NON-NLS-1$
    }

    private File getDocumentsDirectory() {
        checkInitialized();
        return documentsDirectory;
    }

    /**
     * This getter and the ones below skip checkInitialized, so before parsing they return false or
     * null.
     */
    public boolean isHideAfterStart() {
        return hideAfterStart;
    }

    public boolean isFirebugEnalbed() {
        return firebugEnabled;
    }

    public boolean isOomphOfflineMode() {
        return oomphOfflineMode;
    }

    public String getProfileId() {
        return profileId;
    }

    public String getBundlePool() {
        return bundlePool;
    }

    public boolean isBundlePool() {
        // Example: null, "" and "FALSE" give false; "true" or a pool path such as "/x" gives true.
        return bundlePool != null && !"".equals(bundlePool) && !"false".equalsIgnoreCase(bundlePool); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public void setBundlePool(final boolean bundlePool) {
        // Stores "true" or "false", so isBundlePool afterwards mirrors the argument.
        this.bundlePool = String.valueOf(bundlePool);
    }

    public boolean isProcessDeletedProfiles() {
        return processDeletedProfiles;
    }

    public void setProcessDeletedProfiles(final boolean processDeletedProfiles) {
        this.processDeletedProfiles = processDeletedProfiles;
    }

    /**
     * The update file given with -localUpdate (debug updates), or null.
     */
    public File getLocalUpdateFile() {
        return localUpdateFile;
    }

    public boolean isSSOAutoLoginEnabled() {
        return ssoAutoLoginEnabled;
    }

    /**
     * Che management is switched on in the demo settings (off by default).
     */
    public boolean isCheManagmentIsEnabled() {
        return DemoHandler.get().isChManagmentEnabled();
    }

    /**
     * The first port of the range the HTTP listener tries.
     */
    public int getListenerPort() {
        return HTTPListener.PORT_RANGE_START;
    }

    public String getLauncherProtocolArg() {
        return launcherProtocolArg;
    }

    public void setLauncherProtocolArg(final String launcherProtocolArg) {
        this.launcherProtocolArg = launcherProtocolArg;
    }

}
