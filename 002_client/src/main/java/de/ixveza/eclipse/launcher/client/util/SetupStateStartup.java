/*
 * At workbench startup this schedules a background job that picks a status page and shows it in an
 * internal browser editor. It shows a welcome page on first start when no launcher is running. It
 * shows an almost-done page and then a setup-ready page when the workspace is Oomph-managed or
 * demo mode requests it. Page URLs come from the launcher's profiles server when a GET probe
 * succeeds, and otherwise from HTML resources exported to a temp directory. Jobs that return
 * Job.ASYNC_FINISH are finished by the UI runnable in openBrowserForState, and a preference flag
 * records that the first-start page was handled. RestoreAdapter un-maximizes the browser editor
 * when it closes while still maximized.
 */
package de.ixveza.eclipse.launcher.client.util;

import de.ixveza.eclipse.launcher.client.LauncherClientPlugin;
import de.ixveza.eclipse.launcher.client.LauncherClientUtil;
import de.ixveza.eclipse.launcher.client.export.Messages;
import de.ixveza.eclipse.launcher.communication.LauncherHttpClient;
import de.ixveza.eclipse.launcher.demo.DemoHandler;
import de.ixveza.eclipse.launcher.oomph.core.launcher.LauncherHttpBridge;
import de.ixveza.eclipse.launcher.oomph.util.LogHelper;
import de.ixveza.eclipse.launcher.oomph.util.PlatformCompatibility;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.ui.model.application.MApplicationElement;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.oomph.setup.internal.core.SetupContext;
import org.eclipse.oomph.setup.internal.core.util.SetupCoreUtil;
import org.eclipse.oomph.setup.ui.SetupPropertyTester;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.internal.WorkbenchPage;
import org.eclipse.ui.internal.browser.WebBrowserPreference;
import org.eclipse.ui.intro.IIntroManager;
import org.eclipse.ui.intro.IIntroPart;
import org.eclipse.ui.progress.UIJob;
import org.osgi.framework.Bundle;

public class SetupStateStartup implements IStartup {

    /**
     * Milliseconds waitForOomphSetup keeps polling without a result; the window restarts each time
     * the updater wizard shell is seen, so a long-visible wizard extends the wait.
     */
    private static final int OOMPH_SETUP_TIMEOUT = 15000;

    /**
     * Editor title used both when creating the browser and when finding it again for maximizing,
     * JavaScript handlers and progress listeners, so all these lookups depend on this one value.
     */
    private static final String partName = "Ixveza Profile";

    /**
     * Each state pairs a path appended to the profiles server base URL with the HTML file name
     * used for the local fallback.
     */
    private enum SetupState {
        ALMOST_DONE("/setupalmostdone", "almostDone.html"),
        READY("/setupready", "setupReady.html"),
        WELCOME("/profileswelcome", "welcome.html");

        public final String serverPath;
        public final String localFileName;

        SetupState(final String serverPath, final String localFileName) {
            this.serverPath = serverPath;
            this.localFileName = localFileName;
        }
    }

    /**
     * Milliseconds before the first completion check and between later checks.
     */
    private static final int SETUP_COMPLETE_CHECK_DELAY = 500;

    /**
     * Persistent preference key for whether the almost done page should still be shown.
     */
    public static final String SHOW_ALMOST_DONE_PAGE_PREFERENCE = "showAlmostDonePage";

    /**
     * Created once and reused, so the almost-done and ready pages load into the same editor
     * instead of opening new ones.
     */
    private IWebBrowser currentBrowser;

    public SetupStateStartup() {
        super();
    }

    /**
     * Stores the showAlmostDonePage setting to the persistent preferences.
     * 
     * @param showAlmostDonePage
     * @see #SHOW_ALMOST_DONE_PAGE_PREFERENCE
     */
    private void setShowAlmostDonePage(final boolean showAlmostDonePage) {
        // Same node and key that isFirstTimeStart reads, so writing false here makes later starts
        // skip the first-start branches.
        IEclipsePreferences node = InstanceScope.INSTANCE.getNode("de.ixveza.eclipse.launcher.client");
        node.putBoolean(SHOW_ALMOST_DONE_PAGE_PREFERENCE, showAlmostDonePage);
    }

    /**
     * Opens the given URL in the Eclipse internal browser.
     * Temporarily sets the browser choice to the internal browser and restores the user's choice afterwards.
     * 
     * @param maximize whether the browser should get maximized after creating. 
     */
    private void openBrowserInternal(final String profileURL, final boolean maximize) {
        // AS_EDITOR makes the browser an editor part, which is what findEditorByPartName and
        // findBrowserByPartName search for.
        final int style = IWorkbenchBrowserSupport.AS_EDITOR;

        // Saved before any change so the finally block can put the user's choice back even when
        // opening fails.
        int userBrowserPref = WebBrowserPreference.getBrowserChoice();

        try {
            //change the browser choice to internal, then open the internal browser
            if (userBrowserPref != WebBrowserPreference.INTERNAL) {
                WebBrowserPreference.setBrowserChoice(WebBrowserPreference.INTERNAL);
            }
            final IWorkbenchBrowserSupport support = PlatformUI.getWorkbench().getBrowserSupport();

            // Only the first call creates the browser; later calls just load a new URL into it.
            if (currentBrowser == null) {
                currentBrowser = support.createBrowser(style, "de.ixveza.profile_installed", partName,
                        Messages.SetupStateStartup_1);
            }

            currentBrowser.openURL(new URL(profileURL));

            if (maximize) {
                final IEditorReference editorRef = LauncherClientUtil.findEditorByPartName(partName);
                if (editorRef != null) {
                    final IWorkbenchPage page = editorRef.getPage();
                    final int partState = page.getPartState(editorRef);
                    // The restore listener is registered only when this code did the maximizing,
                    // so an editor the user had already maximized keeps its state on close.
                    if (partState != IWorkbenchPage.STATE_MAXIMIZED) {
                        page.setPartState(editorRef, IWorkbenchPage.STATE_MAXIMIZED);
                        // Restores the part state once the browser editor gets closed while still maximized
                        RestoreAdapter restoreAdapter = new RestoreAdapter(editorRef);
                        restoreAdapter.register();
                    }
                }
            }
        } catch (PartInitException | MalformedURLException e) {
            // Failures are only logged; the caller still goes on, and
            // registerJavaScriptActionsForCurrentBrowser then throws if no browser editor exists.
            LogHelper.create(this).log().error("Unable to open browser", e);
        } finally {
            // reset the user chosen browser preference
            if (userBrowserPref != WebBrowserPreference.INTERNAL) {
                WebBrowserPreference.setBrowserChoice(userBrowserPref);
            }
        }
    }

    /*
     * This return value is stored as preference. 
     * It will be false once the welcome or almost done page has been handled.
     */
    private boolean isFirstTimeStart() {
        // Defaults to true, so a workspace with no stored value counts as a first start.
        return InstanceScope.INSTANCE.getNode("de.ixveza.eclipse.launcher.client").getBoolean(SHOW_ALMOST_DONE_PAGE_PREFERENCE,
                true);
    }

    private boolean isSetupReadyPageEnabledForDemo() {
        // When the current profile is marked as just installed for the demo, the almost-done and
        // ready path runs regardless of the first-start flag.
        return DemoHandler.get().isProfileMarkedAsJustInstalledForDemo(LauncherClientPlugin.getProfileId(true));
    }

    private boolean isManagedByOomph() {
        try {
            // The workspace counts as managed when its setup context lists at least one stream;
            // any runtime failure while building the context is treated as not managed.
            final SetupContext context = SetupContext.create(SetupCoreUtil.createResourceSet());
            return !context.getWorkspace().getStreams().isEmpty();
        } catch (final RuntimeException e) {
            return false;
        }
    }

    private boolean isDebugEnabled() {
        return LauncherClientPlugin.getDefault().isDebugging();
    }

    @Override
    public void earlyStartup() {
        // Runs on a worker thread so the waiting and polling below don't block the workbench; all
        // UI work goes through runInUI.
        Job showAlmostDonePageJob = new Job(Messages.SetupStateStartup_4) {

            @Override
            protected IStatus run(final IProgressMonitor monitor) {
                // Passing this job makes the returned ASYNC_FINISH complete when the UI runnable
                // calls done. The flag is cleared right after the page is requested, whether or
                // not it opens.
                if (isFirstTimeStart() && !isLauncherAvailable()) {
                    IStatus status = openBrowserForState(SetupState.WELCOME, this);
                    setShowAlmostDonePage(false);
                    return status;
                } else if ((isFirstTimeStart() && isManagedByOomph() && isProfileAvailable()) || isSetupReadyPageEnabledForDemo()) {
                    IStatus status = Status.OK_STATUS;

                    // A null initiating job means this call doesn't tie the job's completion; its
                    // status is discarded and the job keeps running for the wait below.
                    openBrowserForState(SetupState.ALMOST_DONE, null);

                    // now we have some "faith" that oomphs setup is indeed initiated
                    waitForOomphSetup(OOMPH_SETUP_TIMEOUT);

                    SubMonitor subMonitor = SubMonitor.convert(monitor, Messages.SetupStateStartup_5, 1);
                    // If setup is still in progress, the almost-done page is loaded again with
                    // this job as the one to finish, and a polling job later opens the ready page.
                    // Otherwise the ready page opens at once.
                    if (isSetupInProgress()) {
                        // Oomph is going on
                        status = openBrowserForState(SetupState.ALMOST_DONE, this);
                        // Each run that still sees setup in progress reschedules itself and
                        // returns OK. The first run that sees it ended opens the ready page, which
                        // ends the loop. Example: if setup ends 1.2 s after scheduling, runs
                        // happen at about 0.5, 1.0 and 1.5 s, and the third one opens the page.
                        Job checkOomphTaskCompletionJob = new Job(Messages.SetupStateStartup_0) {
                            @Override
                            protected IStatus run(IProgressMonitor monitor) {
                                if (!isSetupInProgress()) {
                                    return openSetupReadyPage(this);
                                } else {
                                    schedule(SETUP_COMPLETE_CHECK_DELAY);
                                    return Status.OK_STATUS;
                                }
                            }
                        };
                        checkOomphTaskCompletionJob.setSystem(true);
                        checkOomphTaskCompletionJob.schedule(SETUP_COMPLETE_CHECK_DELAY);
                    } else {
                        // time to show the setup is ready page 
                        status = openSetupReadyPage(this);
                    }

                    // Cleared after both paths once the pages are requested; the UI work may still
                    // be pending at this point.
                    setShowAlmostDonePage(false);
                    // The monitor was converted with one unit of work, but no work is reported
                    // before done.
                    subMonitor.done();
                    return status;
                }

                return Status.OK_STATUS;
            }

            /**
             * Waits for the oomph setup wizard to appear in order to return the state as soon as possible. 
             * As long as the setup wizard is visible we'll assume that the setup is running. 
             * 
             * @param maxMilliseconds
             */
            protected void waitForOomphSetup(int maxMilliseconds) {
                // If a performing shell already exists, the loop is skipped. Otherwise polling
                // stops when a performing status appears or the window expires. Example: a wizard
                // visible for 40 s keeps pushing endTime forward, so the wait lasts until the
                // wizard closes plus 15 s, unless a status appears first.
                boolean oomphSetupFound = getSetupPerformingShell() != null;
                long endTime = System.currentTimeMillis() + maxMilliseconds;
                final LogHelper.EclipseLogStatusHandler logger = LogHelper.create(this).log();

                while (!oomphSetupFound && System.currentTimeMillis() < endTime) {
                    if (isDebugEnabled()) {
                        logger.info("Checking if oomph setup wizard is visible");
                    }
                    if (isOomphSetupWizardVisible()) {
                        endTime = System.currentTimeMillis() + maxMilliseconds;
                    }
                    if (isDebugEnabled()) {
                        logger.info("Checking if oomph setup is running");
                    }
                    // A non-null performing status means setup has produced a result, which ends
                    // the loop.
                    oomphSetupFound = getSetupPerformingStatus() != null;

                    try {
                        // Polls every 200 ms; an interrupt is swallowed, so only the loop's own
                        // conditions end it.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        // do nothing, just go on
                    }
                }
                if (isDebugEnabled()) {
                    logger.info("Running oomph setup found: " + oomphSetupFound);
                }
            }

            /**
             * Checks in the UI thread whether the Oomph setup wizard shell is open.
             */
            private boolean isOomphSetupWizardVisible() {
                // A one-element array lets the anonymous UIJob write a result that this thread
                // reads after join.
                final boolean[] wizardVisible = new boolean[1];
                UIJob uiJob = new UIJob("Check for Oomph Setup Wizard") {
                    @Override
                    public IStatus runInUIThread(IProgressMonitor monitor) {
                        wizardVisible[0] = false;
                        Shell[] shells = PlatformUI.getWorkbench().getDisplay().getShells();
                        for (Shell shell : shells) {
                            // Detection relies on an exact shell title, so a wizard with any other
                            // title isn't recognized.
                            if ("Eclipse Updater".equals(shell.getText())) {
                                wizardVisible[0] = true;
                                break;
                            }
                        }
                        return Status.OK_STATUS;
                    }
                };
                uiJob.setSystem(true);
                uiJob.setUser(false);
                uiJob.schedule();

                try {
                    // Blocks this worker thread until the UI check has run; on interrupt the
                    // current value is returned, which is false if the check hasn't run yet.
                    uiJob.join();
                } catch (InterruptedException e) {
                    // do nothing
                }

                return wizardVisible[0];
            }
        };

        // A system job is not shown to the user in progress views.
        showAlmostDonePageJob.setSystem(true);
        showAlmostDonePageJob.schedule();
    }

    private boolean isSetupInProgress() {
        // Setup counts as in progress while a performing shell exists and has not yet produced a
        // status; once a status exists, it counts as ended whatever the severity.
        return getSetupPerformingShell() != null && getSetupPerformingStatus() == null;
    }

    private Shell getSetupPerformingShell() {
        return SetupPropertyTester.getPerformingShell();
    }

    private IStatus getSetupPerformingStatus() {
        return SetupPropertyTester.getPerformingStatus();
    }

    /**
     * Returns ASYNC_FINISH once the UI work is posted, and the runnable then calls done on
     * initiatingJob with OK, or CANCEL if registering JavaScript handlers failed. An IOException
     * while resolving the URL returns CANCEL synchronously instead.
     */
    private IStatus openBrowserForState(final SetupState state, final Job initiatingJob) {
        try {
            final String url = getURLFor(state);
            if (url != null) {
                if (isDebugEnabled()) {
                    LogHelper.create(this).log().info("Open page for state {0} URL: {1}", state, url);
                }
                runInUI(new Runnable() {

                    @Override
                    public void run() {
                        // Closes the intro first so the browser editor isn't hidden behind the
                        // welcome screen.
                        closeWelcomeScreen();

                        IStatus status = Status.OK_STATUS;
                        openBrowserInternal(url, true);
                        try {
                            // Registration runs after openURL, and findOpenBrowser throws if no
                            // editor with partName exists; that exception is caught here and
                            // becomes CANCEL.
                            registerJavaScriptActionsForCurrentBrowser();
                        } catch (Exception e) {
                            status = Status.CANCEL_STATUS;
                            LogHelper.create(this).log().warning("Failed to register JavaScript actions", e);
                        } finally {
                            if (initiatingJob != null) {
                                // A job that returned ASYNC_FINISH stays running until done is
                                // called, so the finally block makes sure done is called even when
                                // registration fails.
                                initiatingJob.done(status);
                            }
                        }
                    }
                }, true);
                return Job.ASYNC_FINISH;
            }

            // Should never happen in production code
            return Status.CANCEL_STATUS;
        } catch (final IOException e) {
            LogHelper.create(this).log().error(String.format("Failed to resolve URL for state %s", state), e);
            return Status.CANCEL_STATUS;
        }
    }

    private boolean isLauncherAvailable() {
        LauncherHttpBridge httpClient = LauncherClientPlugin.getDefaultClient().getHttpClient();
        // Available only when the client has an HTTP bridge and that bridge reports the launcher
        // as started.
        return httpClient != null && httpClient.isLauncherStarted();
    }

    private boolean isProfileAvailable() {
        try {
            // The result is ignored; a failure here is only logged, and availability is decided
            // solely by isUnknownProfile afterwards.
            LauncherClientPlugin.getProfileId(true);
        } catch (Exception e) {
            LogHelper.create(this).log().warning("Failed to retrieve profileId", e);
        }
        return !LauncherClientPlugin.getDefaultClient().isUnknownProfile();
    }

    private String getURLFor(final SetupState setupState) throws IOException {
        String url = null;
        // Resolution order is server base URL plus the state's path, then a GET probe, then the
        // local file. If the base URL can't be fetched, url stays null, new URL(null) throws
        // below, and that is caught, so the local file is used.
        try { // Try to access the LauncherServer
            url = getContextPlugin().getProfilesServerURL() + setupState.serverPath;
        } catch (LauncherHttpClient.NotAvailableException e) {
            if (isDebugEnabled()) {
                LogHelper.create(this).log().warning("Failed to retrieve profiles online URL. Launcher is not running.", e);
            }
        } catch (Exception e) {
            if (isDebugEnabled()) {
                LogHelper.create(this).log().error("Failed to retrieve profiles online URL. Fallback to local", e);
            }
        }

        // If we got an URL
        HttpURLConnection connection = null;
        try {
            URL profileTargetURL = new URL(url);

            // Test if the URL is online and available 
            connection = (HttpURLConnection) profileTargetURL.openConnection();
            connection.setRequestMethod("GET");
            connection.connect();
            int responseCode = connection.getResponseCode();
            // Accepts 200, 301 and 302 only. For example, a 404 or a connection error falls
            // through to the local file.
            if (responseCode == HttpURLConnection.HTTP_OK || (responseCode > 300 && responseCode < 303)) // Redirect case
                return url;
            if (isDebugEnabled()) {
                LogHelper.create(this).log().error("URL {0} returns {1}. Fallback to local", url, responseCode);
            }
        } catch (Exception e) {
            if (isDebugEnabled()) {
                LogHelper.create(this).log().error("URL {0} is not available. Fallback to local", e, url);
            }
        } finally {
            if (connection != null) {
                // Runs on every path, including the early return of a working URL.
                connection.disconnect();
            }
        }
        // So if we can't access the this server. Fallback to local file! 
        return createLocalFileURL(setupState.localFileName);
    }

    private String createLocalFileURL(String htmlFileName) throws IOException {
        // The directory name includes the bundle version, so different plugin versions export into
        // separate directories under the system temp dir.
        File tmpDir = new File(System.getProperty("java.io.tmpdir"), "ixveza-launcher-html-" + getContextBundle().getVersion());
        LauncherClientUtil.exportBundleResources(getContextBundle(), "/html", tmpDir);
        // The page is expected at tmpDir/html/<name>, matching the exported /html resource folder,
        // e.g. almostDone.html for ALMOST_DONE.
        return "file://" + new File(tmpDir, "html/" + htmlFileName).getAbsolutePath();
    }

    private Bundle getContextBundle() {
        return getContextPlugin().getBundle();
    }

    private LauncherClientPlugin getContextPlugin() {
        return LauncherClientPlugin.getDefault();
    }

    private void registerJavaScriptActionsForCurrentBrowser() {
        // Throws IllegalStateException when the editor isn't found, so no handler gets registered
        // at all.
        final Browser browser = findOpenBrowser();
        final JavaScriptBridge javaScriptBridge = new JavaScriptBridge(browser);
        javaScriptBridge.registerJavaScriptHandler(new JavaScriptBridge.JavaScriptHandler("openSetupWizard") {
            @Override
            public Object javaAction(List<Object> parameters) {
                // The shell is checked again inside the runnable because it can be disposed
                // between this check and the asynchronous UI execution.
                final Shell shell = SetupPropertyTester.getPerformingShell();
                if (shell != null && !shell.isDisposed()) {
                    // show the setup wizard shell from within the UI thread
                    runInUI(new Runnable() {
                        @Override
                        public void run() {
                            if (!shell.isDisposed()) {
                                shell.setVisible(true);
                                shell.setFocus();
                            }
                        }
                    }, true);
                }
                return null;
            }
        });
        javaScriptBridge.registerJavaScriptHandler(new JavaScriptBridge.JavaScriptHandler("shareProfile") {
            @Override
            public Object javaAction(List<Object> parameters) {
                try {
                    // The command id and its sharingMethod parameter must match the command's
                    // declaration elsewhere; the browser is passed as the event trigger.
                    ICommandService commandService = (ICommandService) PlatformCompatibility.getService(PlatformUI.getWorkbench(), ICommandService.class);
                    Command shareProfileCommand = commandService.getCommand("de.ixveza.eclipse.launcher.client.shareProfileCommand");

                    // An empty parameter list makes get(0) throw, which ends in the catch below
                    // and is only logged.
                    ExecutionEvent event = new ExecutionEvent(shareProfileCommand, Collections.singletonMap(
                            "de.ixveza.eclipse.launcher.client.shareProfileCommand.parameter.sharingMethod", parameters.get(0).toString()), browser,
                            null);

                    shareProfileCommand.executeWithChecks(event);
                } catch (Exception e) {
                    LogHelper.create(this).log().error("Failed to share profile", e);
                }
                return null;
            }
        });
    }

    private Browser findOpenBrowser() {
        // Throws rather than returning null, so callers either get a browser or an
        // IllegalStateException.
        Browser browser = LauncherClientUtil.findBrowserByPartName(partName);
        if (browser == null)
            throw new IllegalStateException("No browser found");
        return browser;
    }

    private void closeWelcomeScreen() {
        IIntroManager introManager = PlatformUI.getWorkbench().getIntroManager();
        IIntroPart part = introManager.getIntro();
        if (part != null) {
            introManager.closeIntro(part);
        }
    }

    /**
     * @param runnable non null value of the runnable to execute in the UI thread
     * @param async define whether it is blocking or not
     */
    private void runInUI(final Runnable runnable, final boolean async) {
        // Every caller in this class passes true, so the runnable is only queued and the caller
        // doesn't wait for it.
        final IWorkbench workbench = PlatformUI.getWorkbench();
        final Display display = workbench.getDisplay();

        if (async) {
            display.asyncExec(runnable);
        } else {
            display.syncExec(runnable);
        }
    }

    /**
     * Initiates opening the setup ready page.
     * Once the given initiatingJob is done and the Oomph setup reported a problem, the action required
     * section of the page is shown, in order to display possible errors to the user (and actions to solve them).
     * @param initiatingJob
     * @return the status of the opener (in particular the result indicating that the opening is done asynchronously.)
     */
    private IStatus openSetupReadyPage(Job initiatingJob) {
        // The listener is added before the page is requested. It fires when initiatingJob reaches
        // done, which on the ASYNC_FINISH path happens inside the UI runnable after the browser is
        // opened.
        initiatingJob.addJobChangeListener(new JobChangeAdapter() {

            @Override
            public void done(IJobChangeEvent event) {
                // Only a status with non-OK severity shows the section; a missing status or an OK
                // status leaves the page unchanged.
                boolean setupStatusNotOk = getSetupPerformingStatus() != null && getSetupPerformingStatus().getSeverity() != IStatus.OK;
                if (setupStatusNotOk) {
                    // show the action required section once the page has been loaded
                    final Browser browser = findOpenBrowser();
                    // Runs on each completed page load, so the section appears once the ready page
                    // has finished loading, and again on any later load in this browser.
                    browser.addProgressListener(new ProgressAdapter() {

                        @Override
                        public void completed(ProgressEvent event) {
                            browser.execute("document.getElementById('actionRequiredContainer').style.display = 'inline';");

                        }
                    });
                }
            }
        });
        return openBrowserForState(SetupState.READY, initiatingJob);
    }

    /**
     * Watches both the editor's e4 model element and the page's part events. If the Maximized tag
     * is removed (for example, the user un-maximizes the editor), it detaches. If the part closes
     * while it is still attached, it sets the part back to restored.
     */
    private final static class RestoreAdapter extends AdapterImpl implements IPartListener {

        /**
         * Compared with the notification's feature ID relative to MApplicationElement;
         * notifyChanged then reads the notifier's tags.
         */
        private static final int TAGS_FEATURE_ID = 2;

        private final IWorkbenchPart workbenchPart;

        private final IWorkbenchPartReference workbenchPartReference;

        public RestoreAdapter(final IWorkbenchPartReference workbenchPartReference) {
            this.workbenchPartReference = workbenchPartReference;
            // getPart(false) doesn't create the part, so a null part means register does nothing.
            this.workbenchPart = workbenchPartReference.getPart(false);
        }

        public void register() {
            if (workbenchPart == null)
                return;

            final IWorkbenchPage workbenchPage = workbenchPartReference.getPage();
            if (workbenchPage == null)
                return;

            // Get the model element of the associated workbenchPartReference
            final EObject muiElement = (EObject) ((WorkbenchPage) workbenchPage).getActiveElement(workbenchPartReference);
            if (muiElement == null)
                return;

            // Adding to eAdapters sets this adapter's target, which disable later uses to detach
            // it from the element.
            muiElement.eAdapters().add(this);
            workbenchPage.addPartListener(this);
        }

        @Override
        public void notifyChanged(final Notification msg) {
            if (msg.getFeatureID(MApplicationElement.class) == TAGS_FEATURE_ID) {
                final MUIElement notifier = (MUIElement) msg.getNotifier();
                // Any tag change that leaves the element without the Maximized tag disables the
                // adapter, so the user's later layout is left alone.
                if (!notifier.getTags().contains("Maximized"))
                    disable();
            }
        }

        /**
         * Detaches from both the model element and the page so neither source calls this adapter
         * again.
         */
        private void disable() {
            Notifier target = getTarget();
            if (target != null)
                target.eAdapters().remove(this);

            final IWorkbenchPage workbenchPage = workbenchPartReference.getPage();
            if (workbenchPage != null)
                workbenchPage.removePartListener(this);
        }

        private void restore() {
            // Detaches first, so neither the state change below nor later part events reach this
            // adapter again.
            disable();

            final IWorkbenchPage workbenchPage = workbenchPartReference.getPage();
            if (workbenchPage != null) {
                final int partState = workbenchPage.getPartState(workbenchPartReference);
                if (partState == IWorkbenchPage.STATE_MAXIMIZED) {
                    workbenchPage.setPartState(workbenchPartReference, IWorkbenchPage.STATE_RESTORED);
                }
            }

        }

        @Override
        public void partActivated(final IWorkbenchPart part) {
            // Do nothing
        }

        @Override
        public void partBroughtToTop(final IWorkbenchPart part) {
            // Do nothing
        }

        @Override
        public void partClosed(final IWorkbenchPart part) {
            // Compares by identity with the part captured at construction; closing any other part
            // is ignored.
            if (part == workbenchPart) {
                restore();
            }
        }

        @Override
        public void partDeactivated(final IWorkbenchPart part) {
            // Do nothing
        }

        @Override
        public void partOpened(final IWorkbenchPart part) {
            // Do nothing
        }
    };
}
