package de.ixveza.eclipse.launcher.setup;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.LogManager;
import de.ixveza.eclipse.launcher.Messages;
import de.ixveza.eclipse.launcher.behavior.Configuration;
import de.ixveza.eclipse.launcher.communication.Communication;
import de.ixveza.eclipse.launcher.communication.HttpException;
import de.ixveza.eclipse.launcher.communication.LauncherHttpClient;
import de.ixveza.eclipse.launcher.model.LocalEclipseInstallation;
import de.ixveza.eclipse.launcher.model.LocalWorkspace;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.tasks.ProgressCallback;
import de.ixveza.eclipse.launcher.updater.Updater;
import de.ixveza.eclipse.launcher.utils.Commons;
import de.ixveza.eclipse.launcher.utils.ConfigUtils;
import de.ixveza.eclipse.launcher.utils.HttpUtils;
import de.ixveza.eclipse.launcher.utils.IOUtils;
import de.ixveza.eclipse.launcher.utils.LocalResources;
import de.ixveza.eclipse.launcher.utils.MessageType;
import de.ixveza.eclipse.launcher.utils.OSUtils;
import de.ixveza.eclipse.launcher.utils.ProcessBuilder;

import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.file.FileStore;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.concurrent.Task;

/**
 * The class representing the oomph setup tool.
 */
public class Setup {
    private static final String OOMPH_REDIRECT_SOURCE_BASE = "http://download.eclipse.org/oomph";
    private static final String OOMPH_REDIRECT_TARGET_BASE = "https://downloads.vendor.example/oomph-redirect";
    private static final String OOMPH_REDIRECT_SOURCE_STATS = "http://download.eclipse.org/stats/oomph/";
    private static final String OOMPH_REDIRECT_TARGET_STATS = "https://downloads.vendor.example/oomph-redirect/stats/";
    private static final String OOMPH_REDIRECT_SOURCE_RESOURCES = "http://git.eclipse.org/c/oomph/org.eclipse.oomph.git/plain/";
    private static final String OOMPH_REDIRECT_TARGET_RESOURCES = "https://downloads.vendor.example/oomph-redirect/resources/";
    private static final String OOMPH_REDIRECT_SOURCE_SETUP_ARCHIVES = "http://www.eclipse.org/setups/";
    private static final String OOMPH_REDIRECT_TARGET_SETUP_ARCHIVES = "https://downloads.vendor.example/oomph-redirect/setups/";
    /**
     * Limit for new workspace.
     */
    private static final int MIN_FREE_SPACE_WORKSPACE_DIR = 200 * 1024 * 1024;
    /**
     * Limit for new eclipse installation.
     */
    private static final int MIN_FREE_SPACE_ECLIPSE_DIR = 500 * 1024 * 1024;
    /**
     * Name of the system property for setup file transfer.
     */
    public static final String PROP_SETUP = "oomph.setup";
    /**
     * Name of the system property for skipping the setup.
     */
    public static final String PROP_SETUP_SKIP = "oomph.setup.skip";
    /**
     * The setup download url.
     */
    protected final String downloadUrl;
    /**
     * The setup directory.
     */
    private File setupDir;
    /**
     * The launcher instance.
     */
    private final Launcher launcher;
    /**
     * The listener for the setup.
     */
    private final SetupListener setupListener;
    /**
     * The process of the oomph installer.
     */
    private Process oomphProcess;
    /**
     * The task waiting for the exit of the oomph installer.
     */
    private RunnableFuture<Integer> oomphExitTask;
    /**
     * The object that handles the communication with the oomph installer.
     */
    private OomphCommunication communication;
    /**
     * The task for the download of the oomph installer.
     */
    private FutureTask<Boolean> prepareTask;
    /**
     * Flag if the installer has been prepared already.
     */
    private Boolean prepared;

    /**
     * Create new progress callback.
     */
    protected class InstallProgressCallback extends ProgressCallback {
        /**
         * The current profile.
         */
        private final Profile profile;
        /**
         * The ratio for progress computation.
         */
        private final double ratio;
        /**
         * The offset for progress computation.
         */
        private final double offset;
        /**
         * The last computed percentage.
         */
        double lastPercentage;
        /**
         * The last logged message.
         */
        String lastMessage;

        public InstallProgressCallback(final Profile profile) {
            this(profile, 0, 1);
        }

        public InstallProgressCallback(final Profile profile, final double offset,
            final double ratio) {
            this.profile = profile;
            this.offset = offset;
            this.ratio = ratio;
        }

        /**
         * Log progress.
         * 
         * @param percentage
         *            the progress in percentage.
         * @param task
         *            the description of the current progress.
         */
        @Override
        public void progress(final double percentage, final String task) {
            // NaN passes through unchanged so the listener shows an indeterminate bar. Otherwise
            // the value is mapped into [offset, offset+ratio]. For the install callback (0.05,
            // 0.9), 0.5 becomes 0.5 and 1.0 becomes about 0.95.
            final double scaledPercentage = Double.isNaN(percentage) ? Double.NaN : (offset + ratio
                * percentage);
            lastPercentage = scaledPercentage;
            getSetupListener().showProgress(profile, scaledPercentage);
            if (task != null && task.length() > 0) {
                // Only the text after the first " - " is shown, so "Install - Fetching x" shows
                // "Fetching x". A task that only ends in " -" clears the message with null.
                if (task.indexOf(" - ") >= 0) {
                    processing(task.substring(task.indexOf(" - ") + 3));
                } else if (!task.endsWith(" -")) {
                    processing(task);
                } else {
                    processing(null);
                }
            }
            // With the install callback's 0.05/0.9 the mapped value tops out near 0.95. This
            // branch therefore fires only for callbacks whose range ends at exactly 1.
            if (scaledPercentage == 1) {
                getSetupListener().showProgress(task, 1);
            }
        }

        @Override
        public void aborted() {
            // Jumps to the end of this callback's own range, so an aborted sub-range shows as
            // completed.
            getSetupListener().showProgress(profile, offset + ratio);
            getSetupListener().showProgress("", offset + ratio);
        }

        public void processing(final String profileProgressMessage) {
            lastMessage = profileProgressMessage;
            getSetupListener().showProgress(profileProgressMessage, 0);
        }
    }

    /**
     * Passes download progress (a utils callback) on to a setup callback. An abort is passed on
     * but does not cancel this callback, so it can be used again for the steps after a download.
     */
    public static class ReusableProgressCallback extends de.ixveza.eclipse.launcher.utils.ProgressCallback {

        private final ProgressCallback delegate;

        public ReusableProgressCallback(final ProgressCallback delegate) {
            this.delegate = delegate;
        }

        @Override
        public void progress(final double percentage, final String task) {
            delegate.progress(percentage, task);
        }

        @Override
        public void aborted() {
            delegate.aborted();
        }
    }

    /**
     * Create a general progress callback.
     */
    protected class GeneralProgressCallback extends ProgressCallback {
        /**
         * Message to output.
         */
        private final String message;
        /**
         * Ratio for progress computation.
         */
        private final double ratio;
        /**
         * Offset for progress computation.
         */
        private final double offset;

        public GeneralProgressCallback(final String message) {
            this(message, 0, 1);
        }

        public GeneralProgressCallback(final String message, final double offset,
            final double ratio) {
            this.message = message;
            this.offset = offset;
            this.ratio = ratio;
        }

        @Override
        public void progress(final double percentage, final String task) {
            // There is no NaN check here, but NaN input still gives NaN.
            getSetupListener().showProgress(message, offset + ratio * percentage);
        }

        @Override
        public void aborted() {
            // Always shows 1, whatever the callback's own range is.
            getSetupListener().showProgress(message, 1);
        }
    }

    /**
     * Class handling updates according to the progress of the setup.
     */
    protected class SetupListener {
        /**
         * The launcher instance.
         */
        private final Launcher launcher;

        /**
         * Create the setup listener.
         * 
         * @param launcher
         *            the launcher instance.
         */
        public SetupListener(final Launcher launcher) {
            this.launcher = launcher;
        }

        /**
         * An internal error occurred.
         * 
         * @param profile
         *            the profile.
         * @param ex
         *            the exception that occurred.
         */
        public void startupError(final Profile profile, final Throwable ex) {
            showInternalError(Messages.getString("Setup.InternalErrorStartingSetup"),
                profile.getDisplayname(), ex);
        }

        /**
         * Profile is not available.
         * 
         * @param profile
         *            the profile.
         */
        public void profileUnavailable(final Profile profile) {
            showError(Messages.getString("Setup.ErrorNoSetupFile"), profile.getDisplayname());
        }

        /**
         * Downloading profile failed.
         * 
         * @param profile
         *            the profile.
         * @param e
         *            the exception.
         */
        public void profileDownloadError(final Profile profile, final Exception e) {
            showError(Messages.getString("Setup.ErrorProfileDownloadFailed"),
                profile.getDisplayname(), e);
        }

        /**
         * Installation started.
         * 
         * @param profile
         *            the profile.
         * @param eclipsePath
         *            the installation location.
         * @param workspacePath
         *            the workspace location.
         */
        public void installationStarted(final Profile profile, final String eclipsePath,
            final String workspacePath) {
            log(Level.FINE,
                "Setup started for profile {0} from setup file {1} with eclipse path {2} and workspace path {3}",
                profile.getDisplayname(), profile.getId(), eclipsePath, workspacePath);
        }

        /**
         * Installation success.
         * 
         * @param profile
         *            the profile.
         */
        public void installationSuccess(final Profile profile) {
            log(Level.FINE, "Setup of profile {0} succeeded", profile.getDisplayname());
        }

        /**
         * Installation failed.
         * 
         * @param profile
         *            the profile.
         * @param ex
         *            the exception that caused the failure.
         */
        public void internalInstallationError(final Profile profile, final Throwable ex) {
            showInternalError(Messages.getString("Setup.InternalErrorDuringInstallation"),
                profile.getDisplayname(), ex);
        }

        /**
         * Installation cancelled.
         * 
         * @param profile
         *            the profile.
         */
        public void installationCancelled(final Profile profile) {
            showMessage(MessageType.INFO,
                Messages.getString("Setup.MessageInstallationCancelled"), profile.getDisplayname());
        }

        /**
         * Installation failed.
         * 
         * @param profile
         *            the profile.
         * @param ex
         *            the exception.
         */
        public void installationFailed(final Profile profile, final Throwable ex) {
            showMessage(MessageType.ERROR,
                Messages.getString("Setup.MessageInstallationFailed"), profile.getDisplayname());
        }

        public void installationAborted(final Profile profile, final String message) {
            showMessage(MessageType.ERROR,
                Messages.getString("Setup.MessageInstallationAborted"), profile.getDisplayname(),
                message);
        }

        /**
         * Log warning.
         * 
         * @param msg
         *            the message.
         */
        protected void warning(final String msg) {
            log(Level.WARNING, msg);
        }

        /**
         * Refresh the page.
         */
        protected void refreshPage() {
            getLauncher().refreshPage();
        }

        protected void showInternalError(final String details, final Object... parameters) {
            getLauncher().showInternalError(details, parameters);
        }

        protected void showError(final String details, final Object... parameters) {
            getLauncher().showError(details, parameters);
        }

        protected void showMessage(final MessageType type, final String messageTemplate,
            final Object... parameters) {
            getLauncher().showMessage(type, messageTemplate, parameters);
        }

        /**
         * Show progress.
         * 
         * @param message
         *            the action description.
         * @param progress
         *            the progress.
         */
        protected void showProgress(final String message, final double progress) {
            getLauncher().showProgress(message, progress);
        }

        /**
         * Show progress.
         * 
         * @param profile
         *            the selected profile.
         * @param progress
         *            the progress.
         */
        protected void showProgress(final Profile profile, final double progress) {
            getLauncher().showProgress(profile, progress);
        }

        /**
         * Log message.
         * 
         * @param level
         *            the log level.
         * @param message
         *            the message.
         * @param parameters
         *            the message parameters.
         */
        protected void log(final Level level, final String message, final Object... parameters) {
            getLauncher().log(level, message, parameters);
        }

        /**
         * Get the launcher.
         * 
         * @return the launcher instance.
         */
        public Launcher getLauncher() {
            return launcher;
        }
    }

    /**
     * Create the setup instance.
     * 
     * @param launcher
     *            the launcher instance.
     */
    public Setup(final Launcher launcher) {
        // The launcher must be set before computeDownloadUrl reads it. createSetupListener runs
        // inside this constructor, so a subclass override runs before that subclass's own field
        // initializers.
        this.launcher = launcher;
        downloadUrl = computeDownloadUrl();
        setupListener = createSetupListener(launcher);
    }

    /**
     * Find the download url.
     * 
     * @return the download url.
     */
    private String computeDownloadUrl() {
        String downloadUrl = null;
        // Overrides from the system property or configuration apply only in debug mode. "local"
        // selects the locally built installer product. An empty or unresolved value falls back to
        // the client setup's update site, then to the built-in default.
        if (launcher.isDebug()) {
            String urlValue =
                System.getProperty("profiles.download.url", launcher.getConfiguration()
                    .getProfilesDownloadUrl());
            if ("local".equals(urlValue)) {
                urlValue = findLocalDownloadLocation();
                if (urlValue == null) {
                    launcher
                        .log(Level.WARNING,
                            "Local download location for profiles installer not found. Falling back to default.");
                }
            }
            if (urlValue != null && !"".equals(urlValue)) {
                downloadUrl = urlValue;
            }
        }
        if (downloadUrl == null) {
            final EclipseClientSetup eclipseClientSetup = launcher.getEclipseClientSetup();
            if (eclipseClientSetup != null) {
                downloadUrl = eclipseClientSetup.getProfilesUpdateSite();
            } else {
                downloadUrl = "https://downloads.vendor.example/update/profiles";
            }
        }
        // doPrepare resolves the archive name with new URL(base, name), which replaces the last
        // path segment unless the base ends in '/'.
        return Commons.getPathWithEndingSlash(downloadUrl);
    }

    /**
     * Find the local download location for the setup.
     * 
     * @return the path.
     */
    private String findLocalDownloadLocation() {
        try {
            final File productsFolder =
                LocalResources
                    .findLocalResource("de.ixveza.eclipse.launcher.oomph.installer-product/target/products/");
            if (productsFolder == null) {
                return null;
            }
            return productsFolder.toURI().toURL().toExternalForm();
        } catch (final Exception e) {
            launcher.log(Level.FINE,
                "Error configuring local download location for profiles installer: {0}", e);
            return null;
        }
    }

    /**
     * Creates the listener for the setup.
     * 
     * @param launcher
     *            the launcher instance.
     * @return the listener for the setup.
     */
    protected SetupListener createSetupListener(final Launcher launcher) {
        return new SetupListener(launcher);
    }

    /**
     * Get the prepare task.
     * 
     * @return the prepare task.
     */
    public synchronized FutureTask<Boolean> prepareTask() {
        // Created lazily but not started; the caller must run it. awaitSetupDownload starts it
        // through the launcher.
        if (prepareTask == null) {
            prepareTask = new FutureTask<Boolean>(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    final boolean result = doPrepare();
                    if (result) {
                        // Set only on success, so a failed run leaves prepared null and isPrepared
                        // false.
                        prepared = true;
                    }
                    return result;
                }
            });
        }
        return prepareTask;
    }

    /**
     * Checks if the setup tool has been prepared successfully.
     * 
     * @return true if the setup tool is ready for use.
     */
    public boolean isPrepared() {
        // Read without the lock. The task is copied to a local so the null check, isDone and get
        // all use the same instance. get is called only after isDone, so it never blocks; a failed
        // or cancelled task counts as not prepared.
        final Boolean prepared = this.prepared;
        if (Boolean.TRUE.equals(prepared)) {
            return true;
        }
        try {
            final FutureTask<Boolean> prepareTask = this.prepareTask;
            return prepareTask != null && prepareTask.isDone()
                && Boolean.TRUE.equals(prepareTask.get());
        } catch (final Exception e) {
            return false;
        }
    }

    /**
     * Checks if the preparation of the setup tool is in progress.
     * 
     * @return true if the prepare task exists and is not done yet.
     */
    public boolean isPreparing() {
        final FutureTask<Boolean> prepareTask = this.prepareTask;
        try {
            return prepareTask != null && !prepareTask.isDone();
        } catch (final Exception e) {
            return false;
        }
    }

    /**
     * Execute the preparations.
     * 
     * @return true if the preparations were executed successfully and false if
     *         the setup could not be made ready.
     */
    protected boolean doPrepare() {
        // setupDir is assigned only here. getOomphDirectory and getSetupExtractDir resolve against
        // it, so they need a prepare run first.
        setupDir = getLauncher().getConfiguration().getSetupDirectory();
        final boolean shouldDownload = shouldDownload();
        if (shouldDownload) {
            setupDir.mkdirs();
            boolean success = false;
            GeneralProgressCallback currentProgress = null;
            try {
                final String filename =
                    "oomph-" + OSUtils.get().getOSGiFilenameSuffix()
                        + OSUtils.get().getOSGiProductArchiveExtension();
                final String url = new URL(new URL(downloadUrl), filename).toExternalForm();
                final File localFile = new File(setupDir, filename);
                // The download fills 0 to 0.75 of the bar and extraction fills 0.75 to 1.0. Half
                // the download shows 0.375 and half the extraction shows 0.875.
                currentProgress =
                    new GeneralProgressCallback(Messages
                        .getString("Setup.MessageDownloadingSetupTool"), 0, 0.75);
                getCommunication().download(url, localFile, false, currentProgress);
                currentProgress =
                    new GeneralProgressCallback(Messages
                        .getString("Setup.MessageExtractingSetupTool"), 0.75, 0.25);
                IOUtils.get().extract(localFile, getSetupExtractDir(), currentProgress);
                // Cleared on success so the finally block does not report the extraction as
                // aborted.
                currentProgress = null;
                // The build stamp recorded here is what shouldDownload compares against next time.
                getLauncher().getModel().setInstalledOomphVersion(Updater.getBuildTimeStamp());
                success = true;
            } catch (final InterruptedIOException e) {
                getSetupListener().log(Level.WARNING, "Setup component download cancelled.", e);
            } catch (final Exception e) {
                getSetupListener().log(Level.SEVERE, "Error downloading setup component.", e);
            } finally {
                // A partial setup directory is removed, so the next shouldDownload sees it missing
                // and downloads again. The nested finally still runs aborted if the delete throws.
                try {
                    if (!success) {
                        OSUtils.get().deleteRecursive(setupDir);
                    }
                } finally {
                    if (currentProgress != null) {
                        currentProgress.aborted();
                    }
                }
            }
            return success;
        }
        // Nothing to download counts as prepared.
        return true;
    }

    /**
     * Get the setup runtime directory.
     * 
     * @return the setup runtime directory.
     */
    private File getSetupExtractDir() {
        // Must match getOomphDirectory. On macOS the archive extracts into setupDir and contains
        // the .app bundle; elsewhere it extracts into a "Setup" subfolder.
        if (OSUtils.get().IS_OS_MAC_OSX) {
            return setupDir;
        }
        else {
            return new File(setupDir, "Setup");
        }
    }

    /**
     * Checks if download is still required.
     * 
     * @return true (if the needed part of oomph needs to be downloaded to
     *         always have the newest version available).
     */
    protected boolean shouldDownload() {
        final File setupDir = getLauncher().getConfiguration().getSetupDirectory(); 
        boolean shouldDownload;
        shouldDownload = !setupDir.isDirectory();
        final File oomphDirectory = getOomphDirectory();
        shouldDownload = shouldDownload || !oomphDirectory.isDirectory();
        shouldDownload =
            shouldDownload
                || !new File(OSUtils.get().getEclipseContentDir(oomphDirectory),
                    "configuration/config.ini").isFile();
        // A build stamp of 0 skips the version check. A mismatch forces a fresh download and
        // deletes the old installer, keeping its proxy prefs.
        if (!shouldDownload && Updater.getBuildTimeStamp() != 0
            && Updater.getBuildTimeStamp() != getLauncher().getModel().getInstalledOomphVersion()) {

            // current build does not match the installed version
            // -> invalidate current version
            shouldDownload = true;
            deleteSetupDirectory(true);
        }
        return shouldDownload;
    }

    /**
     * Delete the setup directory.
     * 
     * @param preserveProxyConfig
     *            if set to true then the org.eclipse.core.net.prefs from the
     *            oomph setup is copied to the local data directory
     */
    private void deleteSetupDirectory(final boolean preserveProxyConfig) {
        // The prefs are copied to the local data directory so configureOomphProxy can restore them
        // after the new installer is extracted. A failed copy is reported but deletion still
        // proceeds.
        if (preserveProxyConfig) {
           
            File netPrefs = null ;
            try {
                netPrefs =
                    EclipseProxyConfiguration.resolveNetPreferencesFile(getOomphDirectory());
                if (netPrefs.canRead()) {
                    IOUtils.get().fileCopy(netPrefs, getLauncher().getLocalDataDirectory());
                }
            } catch (Exception e) {
                launcher.showInternalError( "Error preserving oomph network config {0}", netPrefs, e ) ;
            }
        }
        OSUtils.get().deleteRecursive(getLauncher().getConfiguration().getSetupDirectory());
    }

    /**
     * Installs a profile using the oomph setup tool.
     * 
     * @param profile
     *            the profile to install.
     */
    public synchronized void install(final Profile profile) {
        // Precondition: the profile must be owned and private, otherwise IllegalArgumentException.
        // The method is synchronized, so only one install runs at a time per Setup.
        if (!profile.isOwned() || !profile.isPrivate()) {
            throw new IllegalArgumentException("Profile must be owned and private.");
        }
        try {
            final String setupName = getSafeSetupName(profile.getDisplayname());
            String eclipsePath = profile.getInstallLocation();
            String workspacePath = profile.getWorkspaceLocation();
            // The disk check runs before anything is downloaded or launched. On failure the abort
            // message has already been shown, and the outer finally still completes the progress.
            if (!checkFreeDiskSpace(profile, eclipsePath, workspacePath)) {
                return;
            }
            
            spinProgress(profile);

            File setupFile;
            // The setup file is chosen in this order: an existing local file, a download for
            // online profiles, or the upstream profile's file for local profiles.
            if (profile.getSetupFile().exists()) {
                setupFile = profile.getSetupFile();
            } else if (profile.isOnline()) {
                setupFile = retrieveLocalSetupFile(profile);
            } else {
                final Profile upstream = profile.getUpstream();
                if (upstream == null) {
                    throw new IllegalStateException("Cannot install local profile without upstream profile.");
                }
                setupFile = retrieveLocalSetupFile(upstream);
            }
            if (setupFile == null) {
                // was already reported in retrieveLocalSetupFile
                return;
            }
            // Installs are counted only for profiles with an upstream. A file named
            // ".de.ixveza.profiles.install.nocount" in the user home disables counting. Counting
            // failures are only logged.
            if (profile.getUpstream() != null) {
                try {
                    if (!(new File(System.getProperty("user.home") + "/.de.ixveza.profiles.install.nocount").exists())) {
                        getLauncher().getCommunication().installProfile(profile.getUpstream().getId());
                    }
                } catch (Exception e) {
                    LogManager.get().log(Level.INFO, "Cannot count profile installation");
                }
            }
            
            // The installer's progress is mapped into 5% to 95% of the profile bar.
            final InstallProgressCallback progressCallback = new InstallProgressCallback(profile, 0.05, 0.9);

            try {
                File markerFile = profile.getSetupFileMarker();
                // createNewFile leaves an existing marker alone, but its modification time is
                // always set to the setup file's.
                markerFile.createNewFile();
                markerFile.setLastModified( setupFile.lastModified() ) ;
                
                spinProgress( profile ) ;
                updateAgentLocations();
                
                spinProgress( profile ) ;
                boolean launched = launchOomph( progressCallback );
                spinProgress( profile ) ;
                if (!launched) {
                    return;
                }
                // launchOomph returning true always leaves communication set. A null here would
                // otherwise fail at enqueue.
                if (communication == null) {
                    // should not happen under normal circumstances
                    throw new NullPointerException("Error initializing setup");
                }

            } catch (final CancellationException ex) {
                handleInstallationCancelled(profile);
                return;
            } catch (final Exception ex) {
                // handle exceptions properly and display user friendly error
                handleStartupError(profile, ex);
                return;
            }

            final String pool = calculatePool(setupName, eclipsePath);
            final boolean offline = getLauncher().getConfiguration().isOomphOfflineMode();
            String sourceParam = "sourceId";
            String sourceValue = profile.getId();
            LogManager.get().log(Level.INFO, "Install Profile {0} with bundlepool {1} and offlinemode{2}", profile.getId(), pool, offline);
            // The setup file differs from the profile's own only when the upstream's file was
            // used. The installer then gets a file path instead of the profile id.
            if (!setupFile.equals(profile.getSetupFile())) {
                // local file override
                sourceParam = "sourceFile";
                sourceValue = setupFile.getAbsolutePath();
                
            }
            // Values are passed through parameters(), which calls toString on each one. Paths must
            // therefore be non-null, and offline becomes "true" or "false".
            final OomphCommunication.CommandSession install =
                communication.enqueue("install", progressCallback, parameters(sourceParam,
                    sourceValue, "name", setupName, "workspace", workspacePath, "eclipse", eclipsePath, "pool",
                    pool, "offline", offline));

            spinProgress( profile ) ;
            try {
                handleInstallationStarted(profile, eclipsePath, workspacePath);
                final String result = install.get();
                getSetupListener().showProgress(profile, 0.99);
                // The installer may choose other locations. Non-empty "eclipse" and "workspace"
                // entries in the form-encoded result replace the requested paths.
                final Map<String, String> resultDetails = HttpUtils.fromFormUrlEncoded(result);
                String tmpPath = resultDetails.get("eclipse");
                if (tmpPath != null && !"".equals(tmpPath)) {
                    eclipsePath = tmpPath;
                }
                tmpPath = resultDetails.get("workspace");
                if (tmpPath != null && !"".equals(tmpPath)) {
                    workspacePath = tmpPath;
                }
                connect(profile, eclipsePath, workspacePath);
                handleInstallationSuccess(profile);
            } catch (final CancellationException e) {
                // A failed command session and a user cancel both surface as
                // CancellationException; isFailed tells them apart.
                if (install.isFailed()) {
                    handleInstallationFailed(profile, e);
                } else {
                    handleInstallationCancelled(profile);
                }
            } catch (final InterruptedException e) {
                handleInstallationCancelled(profile);
            } catch (final ExecutionException e) {
                handleInternalInstallationError(profile, e);
            } finally {
                // Runs on every outcome. It resets the state only if it is still
                // INSTALL_IN_PROGRESS, so a successful install stays INSTALLED.
                handlePostInstallation(profile);
            }
            shutdownOomph(profile);
        } finally {
            // Every exit path, including early returns, ends with the profile's progress at 1.
            getSetupListener().showProgress(profile, 1);
        }
    }

    /**
     * Check if there is sufficient free disk space on the target's disk.
     * 
     * @param profile
     *            the current profile.
     * @param eclipsePath
     *            the eclipse path.
     * @param workspacePath
     *            the workspace path.
     * @return true if the workspace create should continue.
     */
    private boolean checkFreeDiskSpace(final Profile profile, final String eclipsePath,
        final String workspacePath) {
        final File eclipseBaseDir = new File(eclipsePath);
        final File workspaceBaseDir = new File(workspacePath);
        final FileStore eclipseFileStore = Commons.findFileStore(eclipseBaseDir);
        final FileStore workspaceFileStore = Commons.findFileStore(workspaceBaseDir);
        int requiredEclipseSpace = MIN_FREE_SPACE_ECLIPSE_DIR;
        int requiredWorkspaceSpace = MIN_FREE_SPACE_WORKSPACE_DIR;
        // When both stores are unknown or both paths share one store, each check requires the sum.
        // That is 200 MiB + 500 MiB = 734,003,200 bytes, which still fits in an int.
        if (workspaceFileStore == null && eclipseFileStore == null
            || workspaceFileStore != null && workspaceFileStore.equals(eclipseFileStore)) {
            requiredWorkspaceSpace = MIN_FREE_SPACE_WORKSPACE_DIR + MIN_FREE_SPACE_ECLIPSE_DIR;
            requiredEclipseSpace = requiredWorkspaceSpace;
        }
        if (!checkFreeDiskSpace(profile, eclipseFileStore, eclipseBaseDir, requiredEclipseSpace)) {
            return false;
        }
        if (!checkFreeDiskSpace(profile, workspaceFileStore, workspaceBaseDir,
            requiredWorkspaceSpace)) {
            return false;
        }
        return true;
    }

    /**
     * Check if there is sufficient free disk space on the target's disk.
     * 
     * @param profile
     *            the current profile.
     * @param fileStore
     *            the file store of the path, may be null.
     * @param basePath
     *            the eclipse path.
     * @param minSpace
     *            the minimum space required.
     * @return true if the workspace create should continue.
     */
    private Boolean checkFreeDiskSpace(final Profile profile, final FileStore fileStore,
        final File basePath, final int minSpace) {
        final long freeSpace;
        try {
            freeSpace = Commons.getUsableSpace(basePath);
        } catch (final IOException e) {
            getSetupListener().log(Level.WARNING, "Unable to determine free space of " + basePath, e);
            return true;
        }
        // find existing ancestor to print a nice diagnostic message
        File existingPath = Commons.findExisting(basePath);
        if (existingPath == null) {
            existingPath = basePath;
        }
        final String diskDescription =
            fileStore == null ? existingPath.getAbsolutePath() : MessageFormat.format("{0} ({1})",
                existingPath.getAbsolutePath(), fileStore.name());
        if (freeSpace < minSpace) {
            getLauncher().log(
                Level.INFO,
                "Insufficient free space in " + diskDescription + " - minSpace: " + minSpace
                    + " -  freeSpace: " + freeSpace);
            getSetupListener().installationAborted(
                profile,
                MessageFormat.format(Messages.getString("Setup.MessageInsufficientFreeSpace"),
                    diskDescription));
            return false;
        }
        return true;
    }

    /**
     * Connect the local eclipse installation with the profile.
     * 
     * @param profile
     *            the profile.
     * @param eclipsePath
     *            the eclipse path.
     * @param workspacePath
     *            the workspace path.
     */
    protected void connect(final Profile profile, final String eclipsePath,
        final String workspacePath) {
        final LocalEclipseInstallation installation = new LocalEclipseInstallation();
        final LocalWorkspace workspace = new LocalWorkspace();
        installation.setLocation(eclipsePath);
        workspace.setPath(new File(workspacePath));
        profile.setLocalEclipseInstallation(installation);
        profile.setLocalWorkspace(workspace);
    }

    /**
     * Show spinning progress bar.
     * 
     * @param profile
     *            the current profile.
     */
    private void spinProgress(final Profile profile) {
        // NaN asks the listener for an indeterminate bar. A null profile is ignored.
        if (profile != null) {
            getSetupListener().showProgress(profile, Double.NaN);
        }
    }

    /**
     * Add the p2 areas of the installed profiles to the known oomph agent
     * locations.
     */
    protected void updateAgentLocations() {
        // Only p2 areas that are directories containing an engine profileRegistry are kept. They
        // are normalized so duplicates collapse and match the normalized entries in
        // clearKnownLocations.
        final List<Profile> profiles = getLauncher().getModel().getProfiles();
        final Set<File> profileLocations = new HashSet<File>();
        for (final Profile profile : profiles) {
            final LocalEclipseInstallation installation = profile.getLocalEclipseInstallation();
            if (installation != null) {
                File p2Area = installation.getP2Area();
                if (p2Area != null) {
                    if (p2Area.isDirectory()) {
                        final File profileRegistry =
                            new File(p2Area, "org.eclipse.equinox.p2.engine/profileRegistry");
                        if (profileRegistry.isDirectory()) {
                            p2Area = Commons.normalize(p2Area);
                            profileLocations.add(p2Area);
                        }
                    }
                }
            }
        }
        if (profileLocations.isEmpty()) {
            return;
        }
        updateAgentLocations(profileLocations);
    }

    /**
     * Add the given p2 areas to the known agent locations.
     * 
     * @param profileLocations
     *            the p2 areas to add.
     */
    protected void updateAgentLocations(final Set<File> profileLocations) {
        final File agentsInfo =
            new File(OSUtils.get().getUserHome(), ".eclipse/org.eclipse.oomph.p2/agents.info");
        final File oomphP2Data = agentsInfo.getParentFile();
        oomphP2Data.mkdirs();
        File additionalAgentsInfo = agentsInfo;
        // An existing agents.info has the known entries removed from the set and new ones appended
        // to it. Otherwise it is left uncreated and additional-agents.info is used instead.
        if (agentsInfo.exists()) {
            clearKnownLocations(agentsInfo, profileLocations);
        } else {
            // don't touch agents.info if it doesn't already exist
            additionalAgentsInfo = new File(oomphP2Data, "additional-agents.info");
            if (additionalAgentsInfo.exists()) {
                clearKnownLocations(additionalAgentsInfo, profileLocations);
            }
        }
        if (!profileLocations.isEmpty()) {
            PrintWriter writer;
            try {
                // Appends one absolute path per line. Errors are only logged at FINE.
                writer = new PrintWriter(new FileWriter(additionalAgentsInfo, true));
                try {
                    for (final File file : profileLocations) {
                        writer.println(file.getAbsolutePath());
                    }
                } finally {
                    writer.close();
                }
            } catch (final IOException ex) {
                getSetupListener().log(Level.FINE, "Error updating agent locations", ex);
            }
        }
    }

    /**
     * Clear the already known locations from the configured p2 pool location.
     * 
     * @param agentsInfo
     *            the agents info file.
     * @param profileLocations
     *            the locations configured for the p2 pool.
     */
    private void clearKnownLocations(final File agentsInfo, final Set<File> profileLocations) {
        ConfigUtils.CloseableIterable<String> locations;
        try {
            locations = ConfigUtils.readLines(agentsInfo);
            try {
                // Removes already listed locations from the caller's set. Blank lines are skipped.
                // An entry is matched first as written, then normalized, and reading stops early
                // once the set is empty.
                for (String location : locations) {
                    location = location == null ? null : location.trim();
                    if (location == null || "".equals(location)) {
                        continue;
                    }
                    File file = new File(location);
                    boolean changed = profileLocations.remove(file);
                    if (!changed) {
                        file = Commons.normalize(file);
                        changed = profileLocations.remove(file);
                    }
                    if (changed && profileLocations.isEmpty()) {
                        return;
                    }
                }
            } finally {
                if (locations != null) {
                    locations.close();
                }
            }
        } catch (final IOException ex) {
            getSetupListener().log(Level.FINE, "Error reading agent locations", ex);
        }
    }

    /**
     * Get the p2 pool location for the given setup name.
     * 
     * @param setupName
     *            the setup name.
     * @param eclipsePath
     *            the installation path.
     * @return the p2 pool location.
     */
    protected String calculatePool(final String setupName, final String eclipsePath) {

        // bundle pooling is turned off for long installation paths
        final Configuration configuration = getLauncher().getConfiguration();
        // Paths longer than 125 characters disable pooling. The string "false" is passed to the
        // installer as the pool value, so a 126-character path gets "false".
        if (configuration.isBundlePool()) {
            if (eclipsePath.length() > 125) {
                LogManager
                    .get()
                    .log(
                        Level.WARNING,
                        "Path to eclipse installation is too long for bundlepooling - switch to non bundle pooling mode");
                return "false";
            } else {
                return configuration.getBundlePool();
            }
        }
        return "false";
    }

    /**
     * Retrieve the setup file for the given profile.
     * 
     * @param profile
     *            the profile.
     * @return the local setup file or null if the local setup file cannot be
     *         retrieved.
     */
    protected File retrieveLocalSetupFile(Profile profile) {
        final File setupFile = profile.getSetupFile();
        // A download is attempted only when the file is missing. The returned path is the
        // profile's setup file, where downloadProfile is expected to place it. A 404 is reported
        // as unavailable; any other failure is a download error.
        if (!setupFile.isFile()) {
            try {
                launcher.getCommunication().downloadProfile( profile);
            } catch (final HttpException e) {
                if (e.getCode() == 404) {
                    handleProfileUnavailable(profile);
                } else {
                    handleProfileDownloadError(profile, e);
                }
                return null;
            } catch (final IOException e) {
                handleProfileDownloadError(profile, e);
                return null;
            }
        }
        return setupFile;
    }

    /**
     * Shutdown Oomph.
     * 
     * @param profile
     *            the profile to show progress for, may be null.
     */
    protected void shutdownOomph(Profile profile) {
        // Stopping the communication comes first so the installer is told to exit. The code then
        // waits up to 40 polls of 250 ms, 10 s in total. Once the task is done, further get calls
        // return immediately.
        if (communication != null) {
            communication.stop();
        }
        if (oomphExitTask != null) {
            final boolean oomphRunning = isOomphProcessRunning();
            spinProgress(profile);
            if (oomphRunning) {
                try {
                    boolean exited = false;
                    for (int i = 0; i < 40; i++) {
                        try {
                            oomphExitTask.get(250, TimeUnit.MILLISECONDS);
                            exited = true;
                        } catch (final TimeoutException e) {
                            // continue waiting unless timed out
                        }
                        spinProgress(profile);
                    }
                    if (!exited) {
                        getSetupListener().warning("Timeout waiting for Oomph shutdown");
                    }
                } catch (final InterruptedException e) {
                    getSetupListener().warning("Interrupted while waiting for Oomph shutdown");
                } catch (final ExecutionException e) {
                    getSetupListener().showInternalError(
                        Messages.getString("Setup.InternalErrorWaitingForSetupTermination"), e);
                }
            }
            // Cleared so a later call does not wait on the same task again.
            oomphExitTask = null;
        }
        final boolean oomphRunning = isOomphProcessRunning();
        spinProgress(profile);
        // This is still reached after a timeout or interrupt above. The process is destroyed only
        // if exitValue still reports it alive.
        if (oomphRunning) {
            getSetupListener().warning("Shutting down Oomph forcefully");
            // last attempt
            oomphProcess.destroy();
            spinProgress(profile);
        }
    }

    /**
     * Launch the oomph installer process and wait until it is started.
     * 
     * @param progressCallback
     *            the callback for the installation progress.
     * @return true if oomph was started and false otherwise.
     * @throws Exception
     *             if oomph could not be launched.
     */
    private boolean launchOomph(final InstallProgressCallback progressCallback) throws Exception {
        // The steps run in a fixed order. The installer must be downloaded first. A previous
        // installer run must have exited, which may throw CancellationException. Proxy prefs must
        // be written before the process starts and can read them.
        if (!awaitSetupDownload()) {
            // prepare ready failed
            getSetupListener().showError(
                Messages.getString("Setup.ErrorDownloadExecutable"));
            return false;
        }
        awaitOomphShutdown();
        configureOomphProxy();
        final String secret = generateSecret();
        final ProcessBuilder.Eclipse cmd = createOomphCommand(secret);

        Process process = cmd.exec(new IOUtils.OutputProcessor() {
            @Override
            public void line(String line) {
                // Maps installer output lines to progress messages. "Downloading from" lines are
                // excluded, and every line is logged regardless.
                if (line.startsWith("Downloading") && !line.startsWith("Downloading from")) {
                    progressCallback.processing(line);
                } else if (line.startsWith("Adding repository")) {
                    final Matcher matcher =
                        Pattern.compile(
                            ".* ((https?://([^/]+/[^/]+)/).*|(file:/.*/([^/])+/target/repository/?))")
                            .matcher(line);
                    if (matcher.matches()) {
                        if (matcher.group(3) != null) {
                            progressCallback.processing("Reading repository " + matcher.group(3));
                        } else if (matcher.group(5) != null) {
                            progressCallback
                                .processing("Reading local repository " + matcher.group(5));
                        }
                    }
                }
                LogManager.get().log(Level.INFO, "Output of '" + cmd.getName() + "': " + line);
            }
        });
        // The process is stored before the communication object and before initializeSecurity,
        // which writes to this process's stdin.
        this.oomphProcess = process;
        this.communication = new OomphCommunication(launcher.getHttpListener(), secret);

        initializeSecurity();

        // The exit task must exist before awaitOomphStarted, which stops polling early once the
        // task is done.
        oomphExitTask = createOomphExitTask();
        launcher.start(oomphExitTask);

        if (awaitOomphStarted()) {
            return true;
        }
        // startup failed
        getSetupListener().showError(Messages.getString("Setup.ErrorSetupProcessTerminated"));
        // A null profile makes shutdownOomph skip the progress updates.
        shutdownOomph(null);
        return false;
    }

    /**
     * Initializes a secure channel using a simple key exchange.
     */
    private void initializeSecurity() {
        // The installer reads this from its stdin. It gets either the line "secure" followed by
        // the raw public key bytes, or the line "insecure". The stream is then closed so the
        // installer sees end of input. Failures are only logged and the launch continues.
        try {
            final byte[] publicKey = communication.getPublicKey();
            final OutputStream oomphOut = oomphProcess.getOutputStream();
            if (publicKey == null) {
                LogManager
                    .get()
                    .log(Level.WARNING,
                        "Unable to initialize secure channel to installer - key exchange unavailable");
                oomphOut.write("insecure\n".getBytes(LauncherHttpClient.UTF8));
            } else {
                oomphOut.write("secure\n".getBytes(LauncherHttpClient.UTF8));
                oomphOut.write(publicKey);
            }
            oomphOut.flush();
            oomphOut.close();
        } catch (final Exception ex) {
            LogManager.get().log(Level.WARNING,
                "Unable to initialize secure channel to installer", ex);
        }
    }

    /**
     * Configure the oomph installer proxy settings.
     */
    private void configureOomphProxy() {
        try {
            final EclipseProxyConfiguration eclipseProxyConfiguration;
            eclipseProxyConfiguration = new EclipseProxyConfiguration();

            File netPrefs = EclipseProxyConfiguration.resolveNetPreferencesFile(getOomphDirectory());
            File backupNetPrefs = new File(getLauncher().getConfiguration().getLocalDataDirectory(), "org.eclipse.core.net.prefs") ;
            if ( !backupNetPrefs.canRead()) {
                backupNetPrefs = null ;
            }
            boolean save = false ;
            // The installer's own prefs win. The backup left by deleteSetupDirectory is used only
            // when they are unreadable, and then it is always saved into place.
            if (netPrefs.canRead()) {
                eclipseProxyConfiguration.load(netPrefs);
            }
            else if ( backupNetPrefs != null ) {
                eclipseProxyConfiguration.load(backupNetPrefs) ;
                save = true ;
            }
            eclipseProxyConfiguration.update(getLauncher(), null);
            save = save || eclipseProxyConfiguration.isChanged();
            if (save) {
                netPrefs.getParentFile().mkdirs();
                eclipseProxyConfiguration.save(netPrefs);
            }
            // The backup is deleted after use so it is restored only once. Any error is shown, and
            // the launch continues with the existing prefs.
            if ( backupNetPrefs != null ) {
                IOUtils.get().delete(backupNetPrefs) ;
            }
        } catch (final Exception ex) {
            getSetupListener()
                .showInternalError("Unable to change oomph proxy configuration", ex);
        }
    }

    /**
     * Creates the task for event handling.
     * 
     * @return the future task to handle oomph termination.
     */
    protected RunnableFuture<Integer> createOomphExitTask() {
        // Passes the task itself so waitForOomphExit can check whether it has been cancelled.
        return new Task<Integer>() {
            @Override
            protected Integer call() throws Exception {
                return waitForOomphExit(this);
            }
        };
    }

    /**
     * Wait for the exit of the Oomph setup.
     * 
     * @param future
     *            the future for canceling.
     * 
     * @return the return code from the Oomph runtime.
     */
    protected Integer waitForOomphExit(final Future<?> future) {
        // Interrupts are ignored and the wait repeats until the future is cancelled. oomphExited
        // runs after every attempt, including an interrupted one.
        while (!future.isCancelled()) {
            try {
                return oomphProcess.waitFor();
            } catch (final InterruptedException ex) {
                // continue to wait
            } finally {
                oomphExited();
            }
        }
        return -1;
    }

    /**
     * Create the oomph launcher command.
     * 
     * @param secret
     *            the secret for the communication with oomph.
     * @return the launcher command.
     */
    protected ProcessBuilder.Eclipse createOomphCommand(final String secret) {
        final ProcessBuilder.Eclipse processBuilder = new ProcessBuilder.Eclipse();
        final File executable =
            OSUtils.get().getExecutable(getOomphDirectory(), "profiles-oomph", true);
        // The secret and port must match the OomphCommunication and HTTP listener created in
        // launchOomph.
        processBuilder.name("Oomph setup").command(executable)
            .application("de.ixveza.profiles.oomph.setup.application").noSplash().vmarg("-Xmx1g")
            .args("secret=" + secret, "port=" + launcher.getHttpListener().getPort());
        configureOomphUrls(processBuilder);
        configureLaunchCommand(processBuilder, true);
        return processBuilder;
    }

    /**
     * Gets the setup installer directory.
     * 
     * @return the setup installer directory.
     */
    protected File getOomphDirectory() {
        // The bundle name must match what the downloaded archive extracts to.
        if (OSUtils.get().IS_OS_MAC_OSX) {
            return new File(setupDir, "Profiles Setup Installer.app");
        }
        return new File(setupDir, "Setup");
    }

    /**
     * Configure URLs for oomph.
     * 
     * @param cmd
     *            the oomph command.
     * @return the configured command.
     */
    public ProcessBuilder.Eclipse configureOomphUrls(final ProcessBuilder.Eclipse cmd) {
        redirectOomphRepositoryUrls(cmd);
        String autoUpdateBase = OOMPH_REDIRECT_TARGET_BASE + "/composite/autoupdate";
        cmd.vmProperty("oomph.installer.update.url", autoUpdateBase + "/installer");
        cmd.vmProperty("oomph.update.url", autoUpdateBase + "/client");
        // http://git.eclipse.org/c/oomph/org.eclipse.oomph.git/plain/setups/Scopes/Eclipse.com/SDK.setup
        redirect(cmd, OOMPH_REDIRECT_SOURCE_RESOURCES, OOMPH_REDIRECT_TARGET_RESOURCES);
        redirect(cmd, OOMPH_REDIRECT_SOURCE_SETUP_ARCHIVES, OOMPH_REDIRECT_TARGET_SETUP_ARCHIVES);
        redirect(cmd, OOMPH_REDIRECT_SOURCE_STATS, OOMPH_REDIRECT_TARGET_STATS);
        return cmd;
    }

    /**
     * Redirect the oomph update and drops repositories to the composite
     * repositories.
     * 
     * @param cmd
     *            the oomph command.
     */
    private void redirectOomphRepositoryUrls(final ProcessBuilder.Eclipse cmd) {
        String targetBaseURI = OOMPH_REDIRECT_TARGET_BASE + "/composite";
        String updatesPath = "/updates";
        String dropsPath = "/drops";
        redirect(cmd, OOMPH_REDIRECT_SOURCE_BASE + updatesPath, targetBaseURI + updatesPath);
        redirect(cmd, OOMPH_REDIRECT_SOURCE_BASE + dropsPath, targetBaseURI + dropsPath);
    }

    /**
     * Add a redirection property for the next free index, also for the variant
     * with trailing slash.
     * 
     * @param cmd
     *            the oomph command.
     * @param uri
     *            the source uri.
     * @param targetURI
     *            the target uri.
     */
    private static void redirect(final ProcessBuilder.Eclipse cmd, final String uri,
        final String targetURI) {
        // Scans from index 0 for the first free "oomph.redirection.profiles.N" key. A source
        // without a trailing slash takes two indices, one plain and one with a '/' added to both
        // sides. Through configureOomphUrls, updates takes 0 and 1, drops 2 and 3, resources 4,
        // setups 5 and stats 6.
        int index = 0;
        while (true) {
            String redirectProperty = "oomph.redirection.profiles." + index;
            if (!cmd.vmProperties().containsKey(redirectProperty)) {
                String redirect = uri + "->" + targetURI;
                cmd.vmProperty(redirectProperty, redirect);
                if (!uri.endsWith("/")) {
                    // The slash variant goes at index+1 without checking that key, so this relies
                    // on the indices being handed out in order from 0.
                    redirectProperty = "oomph.redirection.profiles." + (++index);
                    redirect = uri + "/->" + targetURI + "/";
                    cmd.vmProperty(redirectProperty, redirect);
                }
                return;
            }
            index++;
        }
    }

    /**
     * Add debugging support to eclipse command.
     * 
     * @param processBuilder
     *            the process builder.
     * @return the updates command.
     */
    protected ProcessBuilder.Eclipse debug(final ProcessBuilder.Eclipse processBuilder) {
        // add debugging for vm
        return processBuilder.debugVm(8001).debug();

    }

    protected ProcessBuilder.Eclipse debugLaunchedEclipse(
        final ProcessBuilder.Eclipse processBuilder) {
        // enable debugging for launched eclipse
        return processBuilder.vmarg("-Doomph.setup.remote.debug=true");
    }

    /**
     * Generate a new secret.
     * 
     * @return a new secret.
     */
    private String generateSecret() {
        // The sum can overflow and wrap, and toHexString reads the int as unsigned, so the secret
        // is 1 to 8 hex digits. A nextInt of -1 gives 0xffffe, which is "ffffe". A nextInt of
        // 0x7fffffff wraps to 0x800ffffe, which is "800ffffe". The same string goes on the
        // installer command line and into OomphCommunication.
        return Integer.toHexString(new SecureRandom().nextInt() + 0xfffff);
    }

    /**
     * Notify Oomph is shut down.
     */
    void oomphExited() {
        // Called from the exit task's thread whenever the wait for the process returns or is
        // interrupted.
        communication.close();
    }

    /**
     * Waits until eclipse is really started.
     * 
     * @throws InterruptedException
     *             if the thread was interrupted.
     */
    private boolean awaitOomphStarted() throws InterruptedException {
        boolean started = false;
        // With a debug VM the wait is unbounded, so there is time to attach a debugger. Otherwise
        // it is 180 polls of 500 ms, 90 s in total. An interrupt propagates to install, where it
        // is reported as a startup error.
        final int timeout = isDebugVMEnabled() ? -1 : 180;
        for (int i = 0; timeout == -1 || i < timeout; i++) {
            Thread.sleep(500);
            if (communication.isOomphRunning()) {
                started = true;
                break;
            }
            if (oomphExitTask != null && oomphExitTask.isDone()) {
                // requested do not continue
                break;
            }
        }
        return started;
    }

    /**
     * Waits until eclipse is really shut down.
     */
    private void awaitOomphShutdown() {
        if (oomphProcess == null) {
            // not started yet
            return;
        }
        if (!isOomphProcessRunning()) {
            return;
        }
        getSetupListener().showMessage(MessageType.INFO,
            Messages.getString("Setup.MessageWaitingForPreviousSetup"));
        try {
            // Blocks with no timeout until the previous installer's exit task completes. The value
            // -1 comes from waitForOomphExit when the waiter was cancelled and is turned into a
            // cancellation. Any other exit code is accepted.
            final Integer exitCode = oomphExitTask == null ? 0 : oomphExitTask.get();
            if (exitCode == null) {
                return;
            }
            switch (exitCode) {
                case -1:
                    // this indicates cancelation
                    throw new CancellationException();
                case 0:
                    return;
                default:
                    return;
            }
        } catch (final InterruptedException e) {
            // we were cancelled
            throw new CancellationException();
        } catch (final ExecutionException e) {
            getSetupListener().showInternalError(
                Messages.getString("Setup.MessageSetupProcessError"), e.getCause());
        }
    }

    /**
     * Checks if the oomph process is running.
     * 
     * @return true if the oomph process is running and false otherwise.
     */
    private boolean isOomphProcessRunning() {
        if (oomphProcess == null) {
            return false;
        }
        // exitValue throws IllegalThreadStateException while the process is alive, so reaching the
        // return below means it has exited.
        try {
            oomphProcess.exitValue();
            return false;
        } catch (final IllegalThreadStateException e) {
            return true;
        }
    }

    /**
     * Check if the installer is ready for use. This checks if the prepared set
     * is true and if not it starts the download. On return the installer is
     * downloaded and ready for use.
     * 
     * @return true if the installer could be downloaded and false otherwise.
     * @throws CancellationException
     *             if the preparation was cancelled.
     */
    public boolean awaitSetupDownload() throws CancellationException {
        // The fast path runs without the lock. Under the lock, a missing task or a finished
        // unsuccessful task is discarded and a new one is started, so a failed download is retried
        // on the next call.
        if (isPrepared()) {
            return true;
        }
        synchronized (this) {
            if (!isPrepared() && (prepareTask == null || prepareTask.isDone())) {
                prepareTask = null;
                getLauncher().start(prepareTask());
            }
        }
        if (!prepareTask().isDone()) {
            getSetupListener().showMessage(MessageType.INFO,
                Messages.getString("Setup.MessageWaitingForSetupToolDownload"));
        }
        try {
            // Blocks until the download finishes. An interrupt becomes CancellationException, and
            // a task cancelled by uninstall() throws CancellationException directly from get.
            return prepareTask().get();
        } catch (final InterruptedException e) {
            throw new CancellationException();
        } catch (final ExecutionException e) {
            getSetupListener().log(Level.SEVERE, "Executing prepare task failed.", e);
            return false;
        }
    }

    /**
     * Create a new parameter map instance and fill in the given entries.
     * 
     * @param args
     *            the parameter sequence.
     * @return a new parameter map instance and fill in the given entries.
     */
    private Map<String, String> parameters(final Object... args) {
        final Map<String, String> parameters = new LinkedHashMap<String, String>();
        // Arguments are read as key/value pairs, and an odd trailing key is dropped. Insertion
        // order is kept, and a repeated key keeps its last value.
        for (int i = 0; i < args.length - 1; i += 2) {
            final String key = args[i].toString();
            final String value = args[i + 1].toString();
            parameters.put(key, value);
        }
        return parameters;
    }

    /**
     * Get the safe name of a setup.
     * 
     * @param profileName
     *            the name of the profile.
     * @return the safe name of the setup.
     */
    public static String getSafeSetupName(final String profileName) {
        // Spaces become hyphens before runs are collapsed, so "a - b" gives "a---b" and then
        // "a-b". Other characters outside the kept set are removed last.
        String safeProfileName = profileName.toLowerCase();
        safeProfileName = safeProfileName.replace(" ", "-");
        safeProfileName = safeProfileName.replaceAll("--+", "-");
        safeProfileName = safeProfileName.replaceAll("[^\\w-.]", "");
        return safeProfileName;
    }

    /**
     * The current instance of the communication class.
     * 
     * @return the communication class.
     */
    protected Communication getCommunication() {
        return getLauncher().getCommunication();
    }

    /**
     * Get the launcher instance.
     * 
     * @return the launcher instance.
     */
    public Launcher getLauncher() {
        return launcher;
    }

    /**
     * Get the listener for the setup.
     * 
     * @return the listener for the setup operations.
     */
    protected SetupListener getSetupListener() {
        return setupListener;
    }

    /**
     * Uninstall the current version.
     */
    public void uninstall() {
        // Waits for a running installer first, then cancels a pending download with interruption,
        // then removes the installer without keeping its proxy prefs.
        awaitOomphShutdown();
        synchronized (this) {
            if (prepareTask != null) {
                prepareTask.cancel(true);
            }
        }
        deleteSetupDirectory(false);
    }

    /**
     * Report an error on startup.
     * 
     * @param profile
     *            the profile.
     * @param ex
     *            the exception that occurred.
     */
    protected void handleStartupError(final Profile profile, final Throwable ex) {
        getSetupListener().startupError(profile, ex);
    }

    /**
     * Report that the profile is not available.
     * 
     * @param profile
     *            the profile.
     */
    protected void handleProfileUnavailable(final Profile profile) {
        getSetupListener().profileUnavailable(profile);
    }

    /**
     * Shows an error message if the profile download failed.
     * 
     * @param profile
     *            the profile.
     * @param e
     *            the exception.
     */
    protected void handleProfileDownloadError(final Profile profile, final Exception e) {
        getSetupListener().profileDownloadError(profile, e);
    }

    /**
     * Switch to installation is in progress.
     * 
     * @param profile
     *            the profile.
     * @param eclipsePath
     *            the installation path of eclipse.
     * @param workspacePath
     *            the workspace path of eclipse.
     */
    protected void handleInstallationStarted(final Profile profile, final String eclipsePath,
        final String workspacePath) {
        // The state is changed under the profile's lock. An interrupt while locking skips the
        // change and restores the thread's interrupt flag. The page refresh happens outside the
        // lock.
        try {
            try (Profile.CloseableLock lock = profile.lockState()) {
                lock.setState(Profile.State.INSTALL_IN_PROGRESS);
            }
        } catch ( InterruptedException e ) {
            Thread.currentThread().interrupt() ;
        }
        getSetupListener().refreshPage();
        getSetupListener().installationStarted(profile, eclipsePath, workspacePath);
    }

    /**
     * Switch to installed.
     * 
     * @param profile
     *            the profile.
     */
    protected void handleInstallationSuccess(final Profile profile) {
        try {
            try (Profile.CloseableLock lock = profile.lockState()) {
                lock.setState(Profile.State.INSTALLED);
            }
        } catch ( InterruptedException e ) {
            Thread.currentThread().interrupt() ;
        }
        getSetupListener().refreshPage();
        getSetupListener().installationSuccess(profile);
    }

    /**
     * Report an internal error during the installation.
     * 
     * @param profile
     *            the profile.
     * @param ex
     *            the exception that occurred.
     */
    protected void handleInternalInstallationError(final Profile profile, final Throwable ex) {
        getSetupListener().internalInstallationError(profile, ex);
    }

    /**
     * Report that the installation was cancelled.
     * 
     * @param profile
     *            the profile.
     */
    protected void handleInstallationCancelled(final Profile profile) {
        getSetupListener().installationCancelled(profile);
    }

    /**
     * Report that the installation failed.
     * 
     * @param profile
     *            the profile.
     * @param ex
     *            the exception that occurred.
     */
    protected void handleInstallationFailed(final Profile profile, final Throwable ex) {
        getSetupListener().installationFailed(profile, ex);
    }

    /**
     * Set installation state to not installed if the state currently is
     * install.
     * 
     * @param profile
     *            the profile.
     */
    protected void handlePostInstallation(final Profile profile) {
        try {
            try (Profile.CloseableLock lock = profile.lockState()) {
                if (profile.getState() == Profile.State.INSTALL_IN_PROGRESS) {
                    lock.setState(Profile.State.NOT_INSTALLED);
                    getSetupListener().refreshPage();
                }
            }
        } catch ( InterruptedException e ) {
            Thread.currentThread().interrupt() ;
        }
    }

    /**
     * Delete the eclipse installation of the given profile, keeping workspaces
     * and unknown files.
     * 
     * @param profile
     *            the profile.
     */
    public void uninstall(final Profile profile) {
        final LocalEclipseInstallation installation = profile.getLocalEclipseInstallation();
        // Nothing is deleted unless a location exists, contains a "configuration" folder, and is
        // absolute.
        if (installation == null || installation.getLocation() == null) {
            // not installed
            return;
        }
        final File location = new File(installation.getLocation());
        if (!location.exists()) {
            // not installed
            return;
        }
        final File configurationFolder = new File(location, "configuration");
        if (!configurationFolder.exists() || !location.isAbsolute()) {
            getLauncher().log(
                Level.SEVERE,
                "Could not find configuration folder in eclipse installation at {0} or path is not absolute. Aborting.",
                installation.getLocation());
            getLauncher().showError(Messages.getString("Setup.UninstallAbortedNotSure"),
                installation.getLocation());
            return;
        }
        // The filter applies only to the installation's top-level entries. Known names, the
        // installation's executable and files ending in exe, ini, html or txt are deleted;
        // anything else is kept and logged.
        final boolean success = deleteRecursiveButNotWorkspace(location, new FileFilter() {
            Set<String> names = new HashSet<String>(Arrays.asList(
                "META-INF",
                "artifacts.xml",
                "configuration",
                "dropins",
                "features",
                "p2",
                "plugins",
                "readme",
                ".eclipseproduct"));
            Set<String> extensions = new HashSet<String>(Arrays.asList("exe", "ini", "html", "txt"));

            @Override
            public boolean accept(File pathname) {

                if (names.contains(pathname.getName()) || pathname.equals(installation.getExecutable())) {
                    return true;
                }

                // A name without '.' gives index -1, so the whole name is compared: "eclipse.ini"
                // yields "ini" and is deleted.
                int extensionIndex = pathname.getName().lastIndexOf('.');
                final String extension = pathname.getName().substring(extensionIndex + 1);
                if (extensions.contains(extension)) {
                    return true;
                }

                return false;
            }
        });
        if (!success) {
            getLauncher().log(Level.SEVERE,
                "Failed to delete eclipse installation at {0} - there are files left.",
                installation.getLocation());
            getLauncher().showError(Messages.getString("Setup.UninstallFailed"),
                installation.getLocation());
        } else {
            getLauncher().showMessage(MessageType.SUCCESS,
                Messages.getString("Setup.MessageUninstallSuccess"));
        }
    }

    private boolean deleteRecursiveButNotWorkspace(final File file, final FileFilter filter) {
        if (file.isDirectory()) {

            // A directory containing ".metadata" is treated as a workspace and kept, and counts as
            // success.
            if (new File(file, ".metadata").isDirectory()) {
                // protect workspace
                getLauncher()
                    .log(Level.INFO, "Keeping {0} - it's a workspace.", file.getAbsolutePath());
                return true;
            }

            for (final File contained : file.listFiles()) {
                if (filter != null && !filter.accept(contained)) {
                    getLauncher()
                        .log(Level.INFO, "Keeping {0} - it's unknown.", contained.getAbsolutePath());
                    continue;
                }
                // Below the top level no filter applies, so everything except workspaces is
                // deleted. The first failure stops the walk.
                if (!deleteRecursiveButNotWorkspace(contained, null)) {
                    return false;
                }
            }
        }
        // File.delete fails on a non-empty directory, so any kept entry makes its parent's delete,
        // and the overall result, false.
        if (!file.delete()) {
            getLauncher().log(Level.INFO, "Failed to delete {0} - aborting.",
                file.getAbsolutePath());
            return false;
        }
        return true;
    }

    /**
     * Enables the VM debug arguments and removes the startup timeout in awaitOomphStarted.
     */
    private boolean debugVMEnabled = false;

    public void configureLaunchCommand(final ProcessBuilder.Eclipse command, boolean runSetup) {
        // Debug options are added before the other arguments. The redirect properties below use
        // fixed names, so they never take the numbered slots that redirect() hands out. They are
        // added only when the configured site differs from the default.
        if ( isDebugVMEnabled()) {
            debug( command ) ;
        }
        command.vmarg("-Dlauncher.roamingDataDirectory="+getLauncher().getRoamingDataDirectory().getAbsolutePath());
        // in case someone set a custom update site
        final EclipseClientSetup eclipseClientSetup = getLauncher().getEclipseClientSetup();
        final String profilesUpdateSite =
            eclipseClientSetup == null ? null : eclipseClientSetup
                .getProfilesUpdateSite();
        if (profilesUpdateSite != null && !profilesUpdateSite.equals("https://downloads.vendor.example/update/profiles")) {
            command.vmProperty("oomph.redirection.profiles.updatesite", "https://downloads.vendor.example/update/profiles->"
                + profilesUpdateSite);
            command.vmProperty("oomph.redirection.profiles.updatesite_slash",
                "https://downloads.vendor.example/update/profiles/->"
                    + profilesUpdateSite + "/");
        }
        final String oomphUpdateSite =
            eclipseClientSetup == null ? null : eclipseClientSetup.getOomphUpdateSite();
        if (oomphUpdateSite != null && !oomphUpdateSite.equals("http://download.eclipse.org/oomph/updates/")) {
            command.vmProperty("oomph.redirection.oomph.updatesite",
                "http://download.eclipse.org/oomph/updates/->" + oomphUpdateSite);
            command.vmProperty("oomph.redirection.oomph.updatesite_slash",
                "http://download.eclipse.org/oomph/updates/->"
                    + oomphUpdateSite + "/");
            command.vmProperty("oomph.redirection.oomph.updatesite.redirect","http://downloads.vendor.example/oomph-redirect/updates/release/->"
                + oomphUpdateSite);
        }
        // The child process gets the same trust store settings as this JVM.
        command.inheritSystemProperty("javax.net.ssl.trustStore");
        command.inheritSystemProperty("javax.net.ssl.trustStorePassword");
    }

    public Future<Process> updateForkTask(final Profile profile, final Future<Process> forkTask,
        final boolean waitForSetupUpdate) {
        // The export task calls profile.updated only if success was set. Without waiting, success
        // is set at once and the task starts immediately. The returned future yields the forked
        // process, or null.
        final AtomicBoolean success = new AtomicBoolean(false);
        final FutureTask<Process> exportTask = new FutureTask<Process>(new Callable<Process>() {
            @Override
            public Process call() throws Exception {
                if (success.get()) {
                    profile.updated();
                    getLauncher().refreshPage();
                    return forkTask == null ? null : forkTask.get();
                }
                return null;
            }
        });
        if (waitForSetupUpdate) {
            waitForExportedProfileUpdate(profile, forkTask, exportTask, success);
        } else {
            success.set(true);
            getLauncher().start(exportTask, true);
        }
        return exportTask;
    }

    /**
     * Wait until the exported setup file of the profile changes or the
     * launched process ends, then start the export task.
     * 
     * @param profile
     *            the profile.
     * @param forkTask
     *            the future of the launched process, may be null.
     * @param exportTask
     *            the task to start afterwards.
     * @param success
     *            set to true if the exported setup file was updated.
     */
    private void waitForExportedProfileUpdate(final Profile profile, final Future<Process> forkTask,
        final FutureTask<Process> exportTask, final AtomicBoolean success) {
        final File exportedSetupFile = profile.getExportedSetupFile();
        // The baseline time is taken before the background wait starts; it is 0 when there is no
        // file. A file that appears later therefore counts as changed.
        final long lastModified = exportedSetupFile != null ? exportedSetupFile.lastModified() : 0;
        getLauncher().start(new FutureTask<Void>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Blocks until the fork has produced its process. After that the loop polls once
                // per second.
                final Process process = forkTask == null ? null : forkTask.get();
                File exportedSetupFile = profile.getExportedSetupFile();
                while (exportedSetupFile != null
                    && exportedSetupFile.lastModified() == lastModified) {
                    // The loop leaves without success when the process has exited, or when there
                    // is no process and the profile is no longer RUNNING.
                    if (process != null) {
                        try {
                            process.exitValue();
                            getLauncher().start(exportTask, true);
                            return null;
                        } catch (final IllegalThreadStateException e) {
                            // still running
                        }
                    } else if (profile.getState() != Profile.State.RUNNING) {
                        // not still running
                        getLauncher().start(exportTask, true);
                        return null;
                    }
                    Thread.sleep(1000);
                }
                success.set(true);
                getLauncher().start(exportTask, true);
                return null;
            }
        }));
    }

    public boolean isDebugVMEnabled() {
        return debugVMEnabled;
    }

    public void setDebugVMEnabled( boolean debugVMEnabled ) {
        this.debugVMEnabled = debugVMEnabled;
    }
}
