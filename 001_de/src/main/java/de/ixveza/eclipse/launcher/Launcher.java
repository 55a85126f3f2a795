/*
 * Runs the desktop launcher as a JavaFX application that keeps a serialized model of profiles,
 * shows local HTML pages in one transparent WebView window that can pop up from a tray icon, and
 * installs, launches, uploads and shares profiles through setup, communication and job-manager
 * helpers. main builds the configuration and the single-instance guard, which initBehavior later
 * adopts. start then reads the model, builds the window and opens the licence page, and the first
 * start page prepares the background modules. Work is handed to the job manager, either onto the
 * FX thread or into the background. Messages wait in a deque whose head is the one displayed.
 */
package de.ixveza.eclipse.launcher;

import de.ixveza.eclipse.launcher.analytics.LauncherPlatformAnalytics;
import de.ixveza.eclipse.launcher.analytics.LauncherUserIdProvider;
import de.ixveza.eclipse.launcher.behavior.Configuration;
import de.ixveza.eclipse.launcher.behavior.JobManager;
import de.ixveza.eclipse.launcher.behavior.LauncherMoveManagement;
import de.ixveza.eclipse.launcher.behavior.LauncherProgressManager;
import de.ixveza.eclipse.launcher.behavior.LauncherUsageTracker;
import de.ixveza.eclipse.launcher.behavior.ProfileManagement;
import de.ixveza.eclipse.launcher.behavior.SingleProcessInstance;
import de.ixveza.eclipse.launcher.communication.Communication;
import de.ixveza.eclipse.launcher.communication.HTTPListener;
import de.ixveza.eclipse.launcher.communication.HttpException;
import de.ixveza.eclipse.launcher.communication.OAuthRedirectInfo;
import de.ixveza.eclipse.launcher.communication.IxvezaAnalytics;
import de.ixveza.eclipse.launcher.communication.proxy.ProxyAuthenticator;
import de.ixveza.eclipse.launcher.communication.proxy.UIProxyAuthenticator;
import de.ixveza.eclipse.launcher.communication.utils.HttpRequestContext;
import de.ixveza.eclipse.launcher.communication.utils.ProfilesRequestFactory;
import de.ixveza.eclipse.launcher.che.CheManagement;
import de.ixveza.eclipse.launcher.discovery.DiscoveryTask;
import de.ixveza.eclipse.launcher.events.EventBus;
import de.ixveza.eclipse.launcher.events.LauncherOnlineEvent;
import de.ixveza.eclipse.launcher.events.LocalForkEvent;
import de.ixveza.eclipse.launcher.events.LoginEvent;
import de.ixveza.eclipse.launcher.events.LogoutEvent;
import de.ixveza.eclipse.launcher.events.UploadEvent;
import de.ixveza.eclipse.launcher.model.Account;
import de.ixveza.eclipse.launcher.model.LauncherUsageData;
import de.ixveza.eclipse.launcher.model.LocalEclipseInstallation;
import de.ixveza.eclipse.launcher.model.Model;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.model.Proxy;
import de.ixveza.eclipse.launcher.model.Session;
import de.ixveza.eclipse.launcher.model.management.ModelModificationManager;
import de.ixveza.eclipse.launcher.model.management.impl.ModelModificationManagerImpl;
import de.ixveza.eclipse.launcher.notifications.CanDownloadChangesForTheFirstTimeNotification;
import de.ixveza.eclipse.launcher.notifications.CanPublishChangesForTheFirstTimeNotification;
import de.ixveza.eclipse.launcher.notifications.FeedbackNotification;
import de.ixveza.eclipse.launcher.notifications.LauncherNotification;
import de.ixveza.eclipse.launcher.notifications.LauncherNotificationsManager;
import de.ixveza.eclipse.launcher.notifications.NeverChangedAProfileNameAndNeverSharedNotification;
import de.ixveza.eclipse.launcher.notifications.NeverInstalledAnOnlineProfileNotification;
import de.ixveza.eclipse.launcher.notifications.NeverSharedAProfileNotification;
import de.ixveza.eclipse.launcher.notifications.Notification;
import de.ixveza.eclipse.launcher.notifications.NotificationsManager;
import de.ixveza.eclipse.launcher.notifications.SharedProfileNotification;
import de.ixveza.eclipse.launcher.notifications.SharedProfileWithoutNameOrDescriptionNotification;
import de.ixveza.eclipse.launcher.notifications.UploadedProfileWithOnlyOneInstallationNotification;
import de.ixveza.eclipse.launcher.pages.CreateEditInstallPage;
import de.ixveza.eclipse.launcher.pages.FixJREConfirmationPage;
import de.ixveza.eclipse.launcher.pages.LicensePage;
import de.ixveza.eclipse.launcher.pages.LicensePage2;
import de.ixveza.eclipse.launcher.pages.LoginResultHandler;
import de.ixveza.eclipse.launcher.pages.Page;
import de.ixveza.eclipse.launcher.pages.PingTask;
import de.ixveza.eclipse.launcher.pages.StartPage;
import de.ixveza.eclipse.launcher.pages.StartPageEmpty;
import de.ixveza.eclipse.launcher.pages.handler.ConversionTrackingHandler;
import de.ixveza.eclipse.launcher.setup.EclipseClientSetup;
import de.ixveza.eclipse.launcher.setup.LauncherSetup;
import de.ixveza.eclipse.launcher.setup.Setup;
import de.ixveza.eclipse.launcher.updater.LauncherUpdateTaskManager;
import de.ixveza.eclipse.launcher.updater.SoftwareUpdateRequiredException;
import de.ixveza.eclipse.launcher.updater.UpdateTaskManager;
import de.ixveza.eclipse.launcher.updater.Updater;
import de.ixveza.eclipse.launcher.utils.Commons;
import de.ixveza.eclipse.launcher.utils.HttpUtils;
import de.ixveza.eclipse.launcher.utils.IOUtils;
import de.ixveza.eclipse.launcher.utils.IdGenerator;
import de.ixveza.eclipse.launcher.utils.JFXUtil;
import de.ixveza.eclipse.launcher.utils.JavascriptBridge;
import de.ixveza.eclipse.launcher.utils.LogFiles;
import de.ixveza.eclipse.launcher.utils.OSUtils;
import de.ixveza.eclipse.launcher.utils.OSXNativeAccess;
import de.ixveza.eclipse.launcher.utils.ProcessBuilder;
import de.ixveza.eclipse.launcher.utils.ProfileUtils;
import de.ixveza.eclipse.launcher.utils.ProgressSpinner;
import de.ixveza.eclipse.launcher.utils.Splash;
import de.ixveza.platform.analytics.PlatformAnalytics;

import java.awt.AWTException;
import java.awt.Desktop;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.AccessDeniedException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebEvent;
import javafx.scene.web.WebView;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;

/**
 * Implements ApplicationInterface so the helper objects built here receive this launcher as their
 * callback. Most services are built lazily by synchronized getters, while the window, web engine
 * and module objects are set up in start and prepareModules.
 */
public class Launcher extends Application implements ApplicationInterface {

  public static final String WINDOW_TITLE = "Example Eclipse Launcher";

  /**
   * Turns alert() calls from the loaded page into INFO log entries instead of dialogs; an
   * exception while logging becomes an internal error message.
   */
  private final class JSAlertHandler implements EventHandler<WebEvent<String>> {
    @Override
    public void handle(final WebEvent<String> event) {
      try {
        log(Level.INFO, "JavaScript alert: " + event.getData());
      } catch (final Exception e) {
        showInternalError("Error while handling web event.", e);
      }
    }
  }

  /**
   * Pairs each kind of message with the level it is logged at and an auto-hide time in
   * milliseconds, where -1 keeps the message until it is closed. The showMessage methods below
   * take the MessageType of the utils package, written out with its package name.
   */
  public enum MessageType {
    VALIDATION_ERROR(Level.SEVERE, -1), /**
     * Shows a non-modal error message pane in the current browser window. This message can be closed manually. The
     * message is not auto-hidden.
     */

    ERROR(Level.SEVERE, -1), /**
     * Shows a non-modal informational message pane in the current browser window. This message can be closed manually.
     * The message is automatically hidden after 10 seconds.
     */

    INFO(Level.INFO, 10000), /**
     * Shows an modal internal error message window. The message is not auto-hidden.
     */

    INTERNAL_ERROR(Level.SEVERE, -1), /**
     * Shows a non-modal warning message pane in the current browser window. This message can be closed manually. The
     * message is automatically hidden after 15 seconds.
     */

    WARNING(Level.WARNING, 15000), /**
     * Shows a success message pane in a browser window. This message can be closed manually. The message is
     * automatically hidden after 10 seconds.
     */

    SUCCESS(Level.INFO, 10000), /**
     * Don't show any message to UI.
     */

    BACKGROUND(Level.FINE, 10000), /**
     * Shows an informational notification pane in the non-current browser window. This message can be closed manually.
     * The message is not auto-hidden.
     */

    NOTIFICATION_INFO(Level.INFO, -1),
    /**
     * Shows a success notification pane in the non-current browser window. This message can be closed manually. The
     * message is not auto-hidden.
     */

    NOTIFICATION_SUCCESS(Level.INFO, -1),
    /**
     * Shows a success notification pane for feedback in the non-current browser window. This message can be closed
     * manually. The message is automatically hidden after 10 seconds.
     */

    NOTIFICATION_FEEDBACK_SUCCESS(Level.INFO, 10000);

    private final Level logLevel;

    private final int timeout;

    private MessageType(final Level logLevel, final int timeout) {
      this.logLevel = logLevel;
      this.timeout = timeout;
    }

    /**
     * Maps a CSS class back to its constant, ignoring case, so notification-info and
     * NOTIFICATION-INFO both give NOTIFICATION_INFO. An unknown or null class gives null, because
     * equalsIgnoreCase(null) is false for each constant.
     */
    public static MessageType find(final String cls) {
      for (final MessageType messageType : MessageType.values()) {
        if (messageType.toCssClass().equalsIgnoreCase(cls)) {
          return messageType;
        }
      }
      return null;
    }

    /**
     * Lower-cases the name and turns underscores into hyphens, e.g. NOTIFICATION_FEEDBACK_SUCCESS
     * becomes notification-feedback-success, the form find reads back.
     */
    public String toCssClass() {
      return name().toLowerCase().replace("_", "-");
    }

    public Level getLogLevel() {
      return logLevel;
    }

    public int getTimeout() {
      return timeout;
    }

  }

  /**
   * When true, save writes the model without its leading version marker, and load then takes the
   * first object as the model in its old-style branch, which skips the build-version check.
   */
  private boolean isModelEditorEnabled = false;

  /**
   * Localized names filled into the launch error messages; the client name also appears in the
   * Java version warning and in the hidden tool window's title.
   */
  private static final String NAME_IXVEZA_ECLIPSE_PROFILE = Messages.getString("Launcher.ProfileFullName"); //$NON-NLS-1$

  private static final String NAME_IXVEZA_ECLIPSE_CLIENT = Messages.getString("Launcher.ClientFullName"); //$NON-NLS-1$

  /**
   * Exit codes of the launched process that EclipseProcessListener treats as a restart or relaunch
   * request, leaving the profile RUNNING instead of returning it to INSTALLED or marking it as
   * unable to launch.
   */
  private static final int ECLIPSE_EXIT_CODE_RESTART = 23;

  private static final int ECLIPSE_EXIT_CODE_RELAUNCH = 24;

  /**
   * Engine of the single WebView; pages and scripts all go through it, which is why executeScript
   * checks for the FX thread.
   */
  private WebEngine webEngine;

  protected Communication communication;

  private Stage primaryStage;

  private Setup setup;

  private EclipseClientSetup eclipseClientSetup;

  private ProfileManagement profileManagement;

  /**
   * Newest message first: pushMessageOrError adds at the front and displayMessage shows the head,
   * while closeMessage removes a message and shows the next head. It is a concurrent deque because
   * background tasks push messages while the FX thread reads them.
   */
  private ConcurrentLinkedDeque<Message> messages = new ConcurrentLinkedDeque<>();

  protected Configuration configuration;

  protected SingleProcessInstance singleProcessInstance;

  private JobManager jobManager;

  private EventBus eventBus;

  private ConversionTrackingHandler conversionTrackingHandler;

  private PingTask pingTask;

  private NotificationsManager notificationsManager;

  private HttpRequestContext requestContext;

  private ProfilesRequestFactory requestFactory;

  private PlatformAnalytics platformAnalytics;

  private LauncherUserIdProvider launcherUserIdProvider;

  private LauncherProgressManager progressManager;

  private CheManagement cheManagement;

  private ModelModificationManager modelModificationManager;

  /**
   * Volatile so a time stored by one thread is seen by readers on other threads; 0 until
   * setLastReadDefaultProfiles is first called.
   */
  private volatile long lastReadDefaultProfiles;

  /**
   * Starts true, so setOnline(true) before any change posts no event, while the first
   * setOnline(false) does.
   */
  private volatile boolean online = true;

  /**
   * Three states: null while undecided, which isFilteringExecutableDownloads reads as false, then
   * TRUE or FALSE from the last check.
   */
  private volatile Boolean filteringExecutableDownloads;

  /**
   * The offline warning shown last; showCurrentOfflineMessage closes it before showing a new one,
   * under the launcher's lock.
   */
  private Message currentOfflineMessage;

  /**
   * The account-disabled message that is reused while its state is not CLOSED, so repeated checks
   * do not stack copies of the warning.
   */
  private Message accountDisabledMessage;

  /**
   * Profiles whose setup.install call is in progress; doInstall adds before the call and removes
   * in finally, so a failed install does not leave a profile marked as installing.
   */
  private final Set<Profile> installingProfiles = ConcurrentHashMap.newKeySet();

  /**
   * The first of these synchronized getters to find its field empty runs initBehavior, which
   * builds every missing behavior object together; after that the fields are set and the getters
   * only return them.
   */
  public synchronized Configuration getConfiguration() {
    if (configuration == null) {
      initBehavior();
    }
    return configuration;
  }

  /**
   * Returns the live deque, so callers see and can change the queue the message pane works from.
   */
  public ConcurrentLinkedDeque<Message> getMessages() {
    return messages;
  }

  public synchronized SingleProcessInstance getSingleProcessInstance() {
    if (singleProcessInstance == null) {
      initBehavior();
    }
    return singleProcessInstance;
  }

  public synchronized JobManager getJobManager() {
    if (jobManager == null) {
      initBehavior();
    }
    return jobManager;
  }

  public synchronized EventBus getEventBus() {
    if (eventBus == null) {
      initBehavior();
    }
    return eventBus;
  }

  public ConversionTrackingHandler getConversionTrackingHandler() {
    if (conversionTrackingHandler == null) {
      conversionTrackingHandler = new ConversionTrackingHandler(this);
    }
    return conversionTrackingHandler;
  }

  /**
   * Built once; it follows proxy changes through the event bus.
   */
  @Override
  public synchronized HttpRequestContext getRequestContext() {
    // An IOException is wrapped in IllegalStateException so callers need no checked exception; the
    // field then stays null and the next call tries again.
    if (requestContext == null) {
      try {
        requestContext = new HttpRequestContext(this);
      } catch (final IOException e) {
        throw new IllegalStateException("Cannot create the HTTP request context.", e);
      }
    }
    return requestContext;
  }

  /**
   * The one factory for the request classes, over getRequestContext().
   */
  public synchronized ProfilesRequestFactory getRequestFactory() {
    if (requestFactory == null) {
      // Built on getRequestContext, so the factory and direct users of the context share one
      // proxy-aware context.
      requestFactory = new ProfilesRequestFactory(getRequestContext());
    }
    return requestFactory;
  }

  /**
   * Built on first use; its periodic sending starts only through start().
   */
  public synchronized PlatformAnalytics getPlatformAnalytics() {
    if (platformAnalytics == null) {
      platformAnalytics = new LauncherPlatformAnalytics(this);
    }
    return platformAnalytics;
  }

  public synchronized LauncherUserIdProvider getLauncherUserIdProvider() {
    if (launcherUserIdProvider == null) {
      launcherUserIdProvider = new LauncherUserIdProvider(this);
    }
    return launcherUserIdProvider;
  }

  public synchronized LauncherProgressManager getProgressManager() {
    if (progressManager == null) {
      progressManager = new LauncherProgressManager(this);
    }
    return progressManager;
  }

  /**
   * The provisioning strategy is detected in the background from the first call on, because
   * CheManagement.getProvisioningStrategy waits for that detection.
   */
  public synchronized CheManagement getCheManagement() {
    if (cheManagement == null) {
      cheManagement = new CheManagement(this);
      start(cheManagement.prepareTask());
    }
    return cheManagement;
  }

  public synchronized ModelModificationManager getModelModificationManager() {
    if (modelModificationManager == null) {
      modelModificationManager = new ModelModificationManagerImpl(this);
    }
    return modelModificationManager;
  }

  /**
   * Always null here: the page is shown in a WebView, not in a BrowserView whose drags it could
   * follow, and the page moves the window through move(dx, dy) instead.
   */
  public LauncherMoveManagement getLauncherMoveManagement() {
    return null;
  }

  /**
   * Base URL of the server's web pages, e.g. https://host:8080/app; a profile's page is base/id.
   */
  public String getWebFrontendBaseUrl() {
    return getCommunicationProtocol() + "://" + getAbsolutePathToApplication();
  }

  /**
   * Time in milliseconds of the last read of the default profiles; 0 before the first.
   */
  public long getLastReadDefaultProfiles() {
    return lastReadDefaultProfiles;
  }

  public void setLastReadDefaultProfiles(final long lastReadDefaultProfiles) {
    this.lastReadDefaultProfiles = lastReadDefaultProfiles;
  }

  private void initBehavior() {
    // Adopts the Configuration that main prepared and clears the static field, handing ownership
    // to this instance; when main did not run, a new Configuration is built.
    if (configuration == null) {

      final Configuration mainConfiguration = Launcher.mainConfiguration;
      if (mainConfiguration != null) {
        Launcher.mainConfiguration = null;
        configuration = mainConfiguration;
      } else {
        configuration = new Configuration();
      }

    }

    if (singleProcessInstance == null) {

      final SingleProcessInstance mainSingleProcessInstance = Launcher.mainSingleProcessInstance;
      if (mainSingleProcessInstance != null) {
        Launcher.mainSingleProcessInstance = null;
        singleProcessInstance = mainSingleProcessInstance;
      } else {
        // Needs the configuration chosen above, so this block must stay after it.
        singleProcessInstance = new SingleProcessInstance(configuration);
      }

    }

    if (jobManager == null) {
      // Failures inside background jobs surface as internal error messages, while cancelled jobs
      // are only logged at INFO.
      jobManager = new JobManager(new JobManager.ErrorFeedback() {

        @Override
        public void errorWhileExecuting(final Runnable runnable, final Throwable error) {
          showInternalError(Messages.getString("Launcher.InternalErrorExecutingBackgroundTask"), error); //$NON-NLS-1$
        }

        @Override
        public void cancelled(final Runnable runnable) {
          LogManager.get().log(Level.INFO, "Background task was cancelled: {0}", runnable);
        }
      });
    }
    if (eventBus == null) {
      eventBus = new EventBus();
      // The bus gets this launcher as its ApplicationInterface right after construction, before
      // anything can subscribe through getEventBus.
      eventBus.setApplicationInterface(this);
    }
    // Runs on every call of initBehavior, replacing any ProfileManagement built before;
    // getProfileManagement calls initBehavior only while that field is null.
    setProfileManagement(new ProfileManagement(this));
  }

  public NotificationsManager getNotificationsManager() {
    if (notificationsManager == null) {
      // Needs the model to be loaded, since the manager is built over the model's notification
      // context, the same context whose fired notifications resetAllNotifications clears.
      final LauncherNotificationsManager manager = new LauncherNotificationsManager(this, getModel()
          .getNotificationContext());
      manager.registerNotification(new NeverSharedAProfileNotification());
      manager.registerNotification(new NeverChangedAProfileNameAndNeverSharedNotification());
      manager.registerNotification(new SharedProfileWithoutNameOrDescriptionNotification());
      manager.registerNotification(new SharedProfileNotification());
      manager.registerNotification(new NeverInstalledAnOnlineProfileNotification());
      manager.registerNotification(new CanPublishChangesForTheFirstTimeNotification());
      manager.registerNotification(new CanDownloadChangesForTheFirstTimeNotification());
      manager.registerNotification(new FeedbackNotification());
      manager.registerNotification(new UploadedProfileWithOnlyOneInstallationNotification());
      // Subscribed to the event bus so it receives the launcher's posted events; the field is set
      // only after registration and subscription are done.
      getEventBus().subscribe(manager);
      notificationsManager = manager;
    }
    return notificationsManager;
  }

  public void setNotificationsManager(final NotificationsManager notificationsManager) {
    this.notificationsManager = notificationsManager;
  }

  @Override
  public void start(final Stage primaryStage) {

    // The JavaFX parameters are processed again here with false, where main passed true for the
    // same raw arguments.
    if (getParameters() != null) {
      getConfiguration().processProgramArguments(false, getParameters().getRaw());
    }

    // Clears NanoHTTP temporary files in the background at start; close schedules the same
    // cleanup.
    runDeleteNanoHttpFilesTask();

    // Test mode: JUnit's text runner is loaded by reflection and given the configured test string
    // split on spaces, e.g. "a.ATest b.BTest" becomes two arguments. The VM then exits with 0, so
    // no window is built.
    if (getConfiguration().getTestToBeRun() != null) {
      try {
        log(Level.INFO, "Running test " + getConfiguration().getTestToBeRun());
        final Class<?> testRunnerClass = Launcher.class.getClassLoader().loadClass("junit.textui.TestRunner");
        final Method mainMethod = testRunnerClass.getMethod("main", new Class[] { String[].class });
        mainMethod.invoke(null, new Object[] { getConfiguration().getTestToBeRun().split(" ") });
      } catch (final Exception e) {
        log(Level.SEVERE, "Error initializing test facility.", e);
      }
      System.exit(0);
    }

    // A second launcher hands its parameters to the running one and exits here, before any window
    // or tray icon exists.
    if (getSingleProcessInstance().triggerSingleProcessInstance(this)) {
      // other instance got our parameters and should be visible => exit
      Platform.exit();
      return;
    }

    OSUtils.get().registerWithTaskbar("ExampleVendor.Eclipse.Launcher.1"); //$NON-NLS-1$

    if (OSUtils.get().IS_OS_WINDOWS) {
      // this hidden tool window is there to prevent the launcher from
      // closing when the splash screen is shown
      // When the splash screen is closed, the remaining window does not
      // get an certain event informing it to quit.

      this.primaryStage = primaryStage;

      this.primaryStage.initStyle(StageStyle.UTILITY);
      this.primaryStage.setTitle("hidden toolwindow of " + NAME_IXVEZA_ECLIPSE_CLIENT);
      reconfigureHiddenToolWindow();
      showPrimaryStage();

      // The visible launcher window is a second stage owned by the hidden tool window; on other
      // systems the primary stage is the launcher window itself and primaryStage stays null.
      stage = new Stage();
      getStage().initOwner(this.primaryStage);
    } else {
      stage = primaryStage;
    }

    if (OSUtils.get().IS_OS_MAC_OSX) {
      // A dock click reopens the window in normal, non-popup mode, queued onto the FX thread.
      OSXNativeAccess.performOnDockClick(new Runnable() {

        @Override
        public void run() {
          final Runnable showLauncherTask = new Runnable() {
            @Override
            public void run() {
              Launcher.this.show(false);
            }
          };
          start(showLauncherTask, true);
        }
      });
    }

    // Workaround for the problem with poorly rendered fonts on the JavaFX 8
    // Linux distribution.
    System.setProperty("prism.lcdtext", "false"); //$NON-NLS-1$ //$NON-NLS-2$

    try {
      // Communication and the update manager come before loadModel, because loading a model
      // written by a newer build downloads and applies an update through updateTaskManager.
      communication = new Communication(this);

      updateTaskManager = new LauncherUpdateTaskManager(this, getConfiguration().getUpdateUrlPrefix());

      // false means performAutoUpdate already started the updater, so startup stops without
      // building a window.
      final boolean proceedStart = loadModel();
      if (!proceedStart) {
        // we already shutdown the application
        return;
      }

      installTrayIcon();

      root = new VBox();
      root.getStyleClass().add("root");
      // The scene starts at 0 by 0 with no fill; together with StageStyle.TRANSPARENT set below,
      // only what the styled root paints is visible.
      final Scene scene = new Scene(root, 0, 0);
      scene.setFill(null);
      scene.getStylesheets().add(getResource("application.css").toExternalForm());

      // A title containing a brace is replaced by a generated one naming the server and debug or
      // devel mode; the constant above has none, so the fixed title is used.
      if (!WINDOW_TITLE.contains("{")) {
        getStage().setTitle(WINDOW_TITLE);
      } else {
        if (getConfiguration().isDebug()) {
          getStage().setTitle("Launcher (" + getConfiguration().getServer() + ", debug)");
        } else {
          getStage().setTitle("Launcher (" + getConfiguration().getServer() + ", devel)");
        }
      }

      // Four icon sizes for the window; a missing icon resource makes getResource return null and
      // addIcon fail, which the catch at the end of this try reports as an internal error.
      addIcon(getStage(), "/html/img/launcherIcon16.png");
      addIcon(getStage(), "/html/img/launcherIcon32.png");
      addIcon(getStage(), "/html/img/launcherIcon48.png");
      addIcon(getStage(), "/html/img/launcherIcon256.png");

      browserContainer = new BorderPane();
      browserContainer.getStyleClass().add("browser-container");

      root.getChildren().add(browserContainer);

      browser = new WebView();
      browser.getStyleClass().add("browser");
      webEngine = browser.getEngine();
      // Load failures of a page are only logged; no other page is loaded in its place.
      webEngine.getLoadWorker().exceptionProperty().addListener(new ChangeListener<Throwable>() {
        @Override
        public void changed(final ObservableValue<? extends Throwable> observable, final Throwable oldValue,
            final Throwable newValue) {
          log(Level.SEVERE, "JavaScript exception while loading page.", newValue);
        }
      });
      webEngine.setOnAlert(new JSAlertHandler());
      javascriptBridge = new JavascriptBridge(this);

      // A 76-pixel header panel and the browser margin are stacked in a StackPane, whose later
      // children are drawn on top, so the browser margin lies above the header.
      final BorderPane headerBackground = new BorderPane();
      headerBackground.getStyleClass().add("header");
      headerBackground.setPrefHeight(76);

      final BorderPane headerMargin = new BorderPane();
      headerMargin.getStyleClass().add("header-margin");
      headerMargin.setTop(headerBackground);

      final BorderPane browserMargin = new BorderPane();
      browserMargin.getStyleClass().add("browser-margin");
      browserMargin.setCenter(browser);

      final StackPane stack = new StackPane();
      stack.getChildren().addAll(headerMargin, browserMargin);

      browserContainer.setCenter(stack);

      // set properties for stage:
      getStage().initStyle(StageStyle.TRANSPARENT);
      getStage().setScene(scene);

      // After each successful page load the bridge is set as window.java and as window.console,
      // then the page's init event is triggered and the current page's init runs; every later page
      // load repeats this.
      webEngine.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {
        @Override
        public void changed(final ObservableValue<? extends Worker.State> ov, final Worker.State oldState,
            final Worker.State newState) {
          if (newState == Worker.State.SUCCEEDED) {
            final JSObject jsWindow = (JSObject) webEngine.executeScript("window");
            jsWindow.setMember("java", javascriptBridge);
            jsWindow.setMember("console", javascriptBridge);
            triggerJSInit();
            pageInitialized();
          }
        }
      });

      // The window's close button goes through close(), which hides the launcher or hands over to
      // the updater rather than quitting outright.
      getStage().setOnCloseRequest(new EventHandler<WindowEvent>() {
        @Override
        public void handle(final WindowEvent event) {
          try {
            close();
          } catch (final Exception e) {
            showInternalError("Error while closing.", e);
          }
        }
      });

      // Both need the scene already attached to the stage just above; closeWithESC reads
      // getScene().
      closeWithESC();
      closeIfUnfocused();

      // A 1 by 1 window until resize gives it a real size.
      getStage().setWidth(1);
      getStage().setHeight(1);
      // model is null here when loadModel stopped at an update it could not apply, so a fresh
      // model is created and saved over the stored file; isCleanModel forces the same.
      if (getConfiguration().isCleanModel() || (model == null)) {
        clearModel();
      }
      // Queued with runLater so the licence page is activated after start returns; getPage hands
      // out licence pages even before the licence is accepted.
      Platform.runLater(new Runnable() {
        @Override
        public void run() {
          try {
            getPage(LicensePage.class).activate();
          } catch (final Exception error) {
            showInternalError("Error initializing launcher!", error);
          }
        }
      });

      trackUsage();

      ping();

      if (Updater.isFinishedMarkerPresent()) {
        final String changelog = getCommunicationProtocol() + "://" + getAbsolutePathToApplication() + "/changelog"; //$NON-NLS-1$ //$NON-NLS-2$
        showMessage(de.ixveza.eclipse.launcher.utils.MessageType.NOTIFICATION_INFO,
            Messages.getString("Notifications.LauncherUpdateSuccessfullyInstalled"), changelog); //$NON-NLS-1$
      }

      // The window stays hidden when the update run asked for it or the configuration says to
      // start hidden; otherwise it opens in normal mode, centered on the primary screen.
      if (!Updater.isHiddenAfterAutoUpdate() && !getConfiguration().isHideAfterStart()) {
        show(false);
        JFXUtil.centerOnPrimaryScreen(getStage());
      }

      final String profileToStart = getConfiguration().getProfileId();
      // A profile id from the arguments is launched straight away, but only when the model already
      // holds it, since getProfile is asked not to create one.
      if (profileToStart != null) {
        final Profile profile = getModel().getProfile(profileToStart, false);
        if (profile != null) {
          launch(profile);
        }
      }
    } catch (final Exception e) {
      // A failure while building the window ends the try early and is shown as an internal error;
      // the Linux note and the account check below still run.
      showInternalError(Messages.getString("Launcher.InternalErrorInitWindow") + e, e); //$NON-NLS-1$
    }

    if (OSUtils.get().IS_OS_LINUX) {
      showMessage(de.ixveza.eclipse.launcher.utils.MessageType.INFO, Messages.getString("Launcher.Linux.FontIssueWorkaround")); //$NON-NLS-1$
    }

    checkAccountRights();
  }

  /**
   * Runs in the background, asks the server about extended functionality only for a logged-in
   * session, and only logs failures.
   */
  private void checkAccountRights() {
    start(new Task<Void>() {
      @Override
      protected Void call() throws Exception {
        try {
          if (isSessionLoggedIn()) {
            getCommunication().checkForExtendedFunctionality(getModel().getSession().getEmail());
          }
        } catch (final Exception e) {
          log(Level.SEVERE, "Cannot check account rights", e);
        }
        return null;
      }
    }, false);
  }

  protected boolean loadModel() {
    try {
      // Storage written by a newer build throws SoftwareUpdateRequiredException; model then stays
      // null, and start clears it unless the update takes over.
      model = load();
    } catch (SoftwareUpdateRequiredException e) {
      // The download runs on a one-thread executor while this thread waits for it; a failed
      // download is logged, and shutdownNow in finally ends the temporary thread either way.
      final ExecutorService tmpExecutor = Executors.newSingleThreadExecutor();
      final Future<?> dlTask = tmpExecutor.submit(new Runnable() {
        @Override
        public void run() {
          updateTaskManager.downloadNowIfAvailable();
        }
      });
      try {
        dlTask.get();
      } catch (final Exception downloadError) {
        log(Level.SEVERE, "Software update failed", downloadError);
      } finally {
        tmpExecutor.shutdownNow();
      }

      // true means the updater was started and will take over, so false tells start to stop here.
      if (updateTaskManager.performAutoUpdate(true)) {
        // shutdown the application - the updater is launched by the
        // performAutoUpdate method.
        return false;
      } else {
        if (!updateTaskManager.isUpToDate()) {
          // if we were successful because no new version was not
          // available, but the
          // current version is not up to date, clear the model as well.
          getConfiguration().setCleanModel(true);
        }
      }
    }
    return true;
  }

  private void trackUsage() {
    // Usage is tracked by a subscriber on the event bus, so it sees the events posted there.
    getEventBus().subscribe(new LauncherUsageTracker(this));
  }

  protected void showPrimaryStage() {
    primaryStage.show();
  }

  /**
   * Places the hidden tool window beyond the right edge of all screens. Only used in Microsoft Windows context.
   */
  private void reconfigureHiddenToolWindow() {

    // Example: screens whose right edges are at 1920 and 3840 put the 1 by 1 window at x = 3940,
    // beyond all of them. Without a hidden tool window, i.e. outside Windows, nothing happens.
    if (primaryStage == null) {
      return;
    }

    primaryStage.setWidth(1);
    primaryStage.setHeight(1);

    double maxX = 0;
    for (final Screen screen : Screen.getScreens()) {
      final double screenMaxX = screen.getBounds().getMaxX();
      if (screenMaxX > maxX) {
        maxX = screenMaxX;
      }
    }
    primaryStage.setX(maxX + 100);
  }

  public void closeWithESC() {
    // Escape anywhere in the scene calls close(); the stage's scene must be set already, since
    // getScene() is read here.
    getStage().getScene().getAccelerators()
    .put(new KeyCodeCombination(KeyCode.ESCAPE, new KeyCombination.Modifier[] {}), new Runnable() {

      @Override
      public void run() {
        close();
      }
    });
  }

  public void closeIfUnfocused() {
    // Losing focus starts a background check that waits one second and closes only if focus is
    // still gone, no file dialog is open and the window is a popup, so a window opened in normal
    // mode stays. Regaining focus tells the current page.
    getStage().focusedProperty().addListener(new ChangeListener<Boolean>() {
      @Override
      public void changed(final ObservableValue<? extends Boolean> observable, final Boolean oldValue,
          final Boolean newValue) {
        if (!newValue) {
          start(new Task<Void>() {
            @Override
            protected Void call() throws Exception {
              Thread.sleep(1000);
              if (!getStage().isFocused() && !showingModalDialog && isShownAsPopup()) {
                LOGGER.finer("Focus still absent - hiding main window.");
                close();
              }
              return null;
            }
          });
        } else {
          final Page<?> page = getCurrentPage();
          if (page != null) {
            page.focused();
          }
        }
      }
    });
  }

  private void prepareModules() {

    // Runs from switchPage the first time a start page is shown; the HTTP listener is switched to
    // its full features first.
    getSingleProcessInstance().getHTTPListener().activateFullFeatures();

    // A new EclipseClientSetup replaces any earlier one, while an existing Setup, e.g. one given
    // through setSetup, is kept.
    setEclipseClientSetup(new EclipseClientSetup(this));

    if (getSetup() == null) {
      setSetup(new Setup(this));
    }

    start(setup.prepareTask());
    getEclipseClientSetup().scheduleRefreshRunningState();

    // Discovery runs once now and then every hour from an endless Timeline on the FX thread, each
    // tick starting a new DiscoveryTask; with discovery disabled neither happens.
    if (!getConfiguration().isDiscoveryDisabled()) {
      start(new DiscoveryTask(Launcher.this));
      final Timeline updateTimeline = new Timeline(new KeyFrame(Duration.hours(1), new EventHandler<ActionEvent>() {
        @Override
        public void handle(final ActionEvent event) {
          try {
            start(new DiscoveryTask(Launcher.this));
          } catch (final Exception e) {
            showInternalError("Error in timing event.", e);
          }
        }
      }));
      updateTimeline.setCycleCount(Animation.INDEFINITE);
      updateTimeline.play();
    }

    start(new Task<Void>() {
      @Override
      protected Void call() throws Exception {
        // built now, so it follows proxy changes through the event bus (a proxy switched off applies at once)
        getRequestContext();
        communication.prepare();
        return null;
      }
    });
    // Hands the update manager its schedule; close and checkForUpdateNow work with the same
    // manager.
    updateTaskManager.schedule();

    start(new Task<Void>() {
      @Override
      protected Void call() throws Exception {
        // Crash logs found since the last run produce a single info message.
        if (LogFiles.collectNewCrashLogs(Launcher.this)) {
          showMessage(de.ixveza.eclipse.launcher.utils.MessageType.INFO, Messages.getString("Launcher.ApplicationCrashedLastTime"));
        }
        return null;
      }
    });
    // Created here, before its install task runs in the background; uninstall later uses this same
    // instance.
    setLauncherSetup(new LauncherSetup(this));
    start(new Task<Void>() {

      @Override
      protected Void call() throws Exception {
        getLauncherSetup().installIfNeccessary();
        return null;
      }
    });

    start(new Task<Void>() {

      @Override
      protected Void call() throws Exception {
        // Example: java.version 1.8.0_20 parses to 1, 8, 0, 20; against the 1.8.0_25 entry 0 >= 0
        // and 25 > 20, so the warning shows. 1.8.0_25 itself, or a form such as 11.0.2, which
        // parses to zeros, gives none.
        final JavaVersion version = new JavaVersion(System.getProperty("java.version"));
        for (final JavaVersion knownVersion : JAVA_VERSIONS) {
          if (knownVersion.major == version.major && knownVersion.minor == version.minor
              && knownVersion.micro >= version.micro && knownVersion.update > version.update) {
            showMessage(de.ixveza.eclipse.launcher.utils.MessageType.WARNING, Messages.getString("Launcher.WarningJavaVersion"),
                NAME_IXVEZA_ECLIPSE_CLIENT, version);
          }
        }
        return null;
      }

    }, true);
  }

  /**
   * Thresholds for the check in prepareModules: a running Java with the same major and minor, a
   * micro not above and an update below an entry causes a warning.
   */
  private static final JavaVersion[] JAVA_VERSIONS = { new JavaVersion(1, 8, 0, 25),
    new JavaVersion(1, 7, 0, 71)
  };
  private LauncherSetup launcherSetup;

  private boolean shownAsPopup;

  private Stage stage;

  /**
   * A four-part Java version; toString prints it back as major.minor.micro_update, e.g. 1.8.0_25.
   */
  private static class JavaVersion {
    final int major;

    final int minor;

    final int micro;

    final int update;

    public JavaVersion(final int major, final int minor, final int micro, final int update) {
      this.major = major;
      this.minor = minor;
      this.micro = micro;
      this.update = update;
    }

    public JavaVersion(final String version) {
      // Accepts forms like 1.8.0_25 or 1.8.0_25-b17 with the suffix ignored; anything else, such
      // as 1.8.0 without an update, leaves all four parts 0.
      final Matcher matcher = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)_(\\d+)(-.*)?").matcher(version);
      if (matcher.matches()) {
        major = Integer.parseInt(matcher.group(1));
        minor = Integer.parseInt(matcher.group(2));
        micro = Integer.parseInt(matcher.group(3));
        update = Integer.parseInt(matcher.group(4));
      } else {
        major = 0;
        minor = 0;
        micro = 0;
        update = 0;
      }
    }

    @Override
    public String toString() {
      return MessageFormat.format("{0}.{1}.{2}_{3}", major, minor, micro, update);
    }
  }

  private void installTrayIcon() throws IOException, AWTException {
    // Without tray support the method only logs; implicit exit then stays on, and closing the
    // window quits through doClose because trayIcon is null.
    if (SystemTray.isSupported()) {

      final PopupMenu contextMenu = new PopupMenu(WINDOW_TITLE);

      final String showEntryText = OSUtils.get().IS_OS_MAC_OSX ? Messages.getString("Launcher.MenuEntryShowMac")
          : Messages.getString("Launcher.MenuEntryShow"); //$NON-NLS-1$
      final String exitEntryText = OSUtils.get().IS_OS_MAC_OSX ? Messages.getString("Launcher.MenuEntryExitMac")
          : Messages.getString("Launcher.MenuEntryExit"); //$NON-NLS-1$

      // Menu actions run on the FX thread through menuItem; Show opens the window in normal mode
      // and Exit quits the launcher.
      menuItem(contextMenu, showEntryText, KeyEvent.VK_O, new Runnable() {
        @Override
        public void run() {
          // false = no popup
          Launcher.this.show(false);
        }
      });
      if (OSUtils.get().IS_OS_MAC_OSX) {
        contextMenu.addSeparator();
      }
      menuItem(contextMenu, exitEntryText, KeyEvent.VK_X, new Runnable() {
        @Override
        public void run() {
          quit();
        }
      });

      // The icon file is picked by the tray's icon width, e.g. 24 loads trayIcon24.png; a width
      // without a matching file falls back to the 16-pixel icon.
      final double trayIconWidth = SystemTray.getSystemTray().getTrayIconSize().getWidth();
      URL resource = getResource("/html/img/trayIcon" + (int) trayIconWidth + ".png");
      if (resource == null) {
        log(Level.FINE, "No suitable tray icon found for width {0}. Using default", trayIconWidth);
        resource = getResource("/html/img/trayIcon16.png");
      }
      trayIcon = new TrayIcon(new ImageIcon(resource).getImage(), WINDOW_TITLE, contextMenu);
      trayIcon.setImageAutoSize(true);

      // A left click places the window at the click point and shows it as a popup, which
      // closeIfUnfocused hides again when focus leaves.
      trayIcon.addMouseListener(new MouseAdapter() {
        @Override
        public void mouseClicked(final MouseEvent e) {
          if (e.getButton() == MouseEvent.BUTTON1) {
            start(new Runnable() {
              @Override
              public void run() {
                moveTo(e.getX(), e.getY());
                show(true); // true = popup
              }
            }, true);
          }
        }
      });

      final SystemTray tray = SystemTray.getSystemTray();
      tray.add(trayIcon);

      // With a tray icon installed, hiding the last window must not end JavaFX; quit calls
      // Platform.exit itself.
      Platform.setImplicitExit(false);
    } else {
      //  System Tray is not supported
      log(Level.FINE, "System does not support tray icons.");
    }
  }

  /**
   * Set in start: a separate stage on Windows, the primary stage elsewhere; null before start.
   */
  public Stage getStage() {
    return stage;
  }

  /**
   * @param x
   *          position on screen
   * @param y
   *          position on screen
   * @param popup
   *          whether to show as popup
   * @return whether the launcher was hidden before the request or its popup mode changed
   */
  public boolean showAt(final int x, final int y, final boolean popup) {
    moveTo(x, y);
    return show(popup);
  }

  public boolean show(final boolean asPopup) {

    // Example: a window shown as a popup and shown again with show(false) gives true, because its
    // popup mode differs.
    final boolean changed = (!getStage().isShowing() || (isShownAsPopup() != asPopup));

    // Only on Windows and only while the launcher is hidden: the hidden owner window is moved off
    // screen and shown for a popup, and hidden for normal mode.
    if (!getStage().isShowing() && (primaryStage != null)) {
      if (asPopup) {
        reconfigureHiddenToolWindow();
        primaryStage.show();
      } else {
        primaryStage.hide();
      }
    }
    getStage().show();
    getStage().requestFocus();

    getStage().toFront();

    // Also sets or clears the topmost flag through setShownAsPopup.
    setShownAsPopup(asPopup);

    if (OSUtils.get().IS_OS_MAC_OSX) {
      // getStage().show() is not enough
      OSXNativeAccess.moveWindowToForeground();
    }
    return changed;
  }

  public void center() {
    // 0 stands for "not given" in moveTo, so both axes are centered on the screen containing the
    // point 0,0, or on the primary screen.
    moveTo(0, 0);
  }

  private void moveTo(final int x, final int y) {
    // Picks the screen under the point, or the primary screen when the point touches none or
    // several. A real coordinate of 0 counts as not given and centers that axis.
    final ObservableList<Screen> screens = Screen.getScreensForRectangle(x, y, 1, 1);

    final Rectangle2D screenRect;
    if (screens.size() == 1) {
      screenRect = screens.get(0).getBounds();
    } else if (screens.size() > 1) {
      screenRect = Screen.getPrimary().getBounds();
    } else {
      screenRect = Screen.getPrimary().getBounds();
    }

    // Worked example on a 1920 by 1080 screen at 0,0 with lastWidth 400 and lastHeight 500: a
    // click at 1800,1060 is in the lower half, so y = 1060 - 520 = 540; x = 1800 - 200 = 1600
    // overhangs the right edge by 80 and becomes 1520.
    double newY = (y != 0) ? y
        : screenRect.getMinY() + ((screenRect.getHeight() - getStage().getHeight()) / 2);

    if (newY > (screenRect.getMinY() + (screenRect.getHeight() / 2))) {
      // if the y coordinate is in the lower part of the screen, move the window 20+height pixel above that.
      // this is to make it look like the window is attached to the tray icon.
      newY -= (lastHeight + 20);
    }

    // move to x center of rectangle or given x if not 0
    double newX = (x != 0 ? x : screenRect.getMinX() + (screenRect.getWidth() / 2)) - (lastWidth / 2);
    // subtract difference to right edge of screen
    newX -= Math.max(0, newX + lastWidth - screenRect.getMaxX());
    // add difference to left edge of screen
    newX += Math.max(0, screenRect.getMinX() - newX);

    // lastWidth and lastHeight come from resize, so before the first resize both are 0 and no
    // offset is applied.
    getStage().setX(newX);
    getStage().setY(newY);
  }

  public void menuItem(final PopupMenu contextMenu, final String name, final int shortcut, final Runnable action) {
    // The AWT action thread is not the FX thread, so the action is queued onto it with
    // start(action, true); shortcut is an AWT key code such as KeyEvent.VK_O.
    final MenuItem item = new MenuItem(name, new MenuShortcut(shortcut));
    item.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final java.awt.event.ActionEvent e) {
        Launcher.this.start(action, true);
      }
    });
    contextMenu.add(item);
  }

  public void uninstallTrayIcon() {
    // Removal and the clearing of trayIcon happen later on the Swing event thread, not before this
    // method returns.
    if (trayIcon != null) {
      log(Level.FINER, "Uninstalling tray icon in Swing thread.");
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          log(Level.FINER, "Uninstalling tray icon.");
          SystemTray.getSystemTray().remove(trayIcon);
          trayIcon = null;
          log(Level.FINER, "Uninstalled tray icon.");
        }
      });
    }
  }

  public void addIcon(final Stage stage, final String filename) throws IOException, MalformedURLException {
    // Image reads the stream fully in its constructor, which is why the stream can be closed right
    // after.
    final InputStream stream = getResource(filename).openStream();
    stage.getIcons().add(new Image(stream));
    stream.close();
  }

  /**
   * Reads the stored model and initialises it; an unreadable file is reported, backed up and
   * replaced by a fresh saved model. Only SoftwareUpdateRequiredException leaves the method.
   */
  protected Model load() throws SoftwareUpdateRequiredException {
    if (getModelStorageFile().isFile()) {
      try {
        final ObjectInputStream inStream = new ObjectInputStream(new FileInputStream(getModelStorageFile()));
        final Model model;
        try {
          final Object marker = inStream.readObject();
          // Two layouts exist: a Long build-version marker followed by the model, or the model
          // alone as the first object.
          if (marker instanceof Long) {
            // new style - first the marker, then the model
            final long version = (Long) marker;
            // Example: a marker of 1000 read by a build stamped 900 is newer and asks for an
            // update; a build stamped 0 accepts any marker.
            if ((version > Updater.getBuildTimeStamp()) && (Updater.getBuildTimeStamp() != 0)) {
              // When installing a development release,
              // the build time stamp is 0, so do not check
              // the version
              LOGGER.warning(MessageFormat.format(
                  "The model was written by version {0} while this is version {1}. Update required.", version,
                  Updater.getBuildTimeStamp()));
              throw new SoftwareUpdateRequiredException();
            }
            model = (Model) inStream.readObject();
          } else {
            // old style, we directly got the model
            model = (Model) marker;
          }
          initModel(model);
        } finally {
          inStream.close();
        }

        modeleditor(model);

        return model;

      } catch (final SoftwareUpdateRequiredException e) {
        // Rethrown before the general Exception catch below, which would otherwise turn it into an
        // error message.
        throw e;
      } catch (final IOException e) {
        showInternalError(Messages.getString("Launcher.InternalErrorLoadingLocalStorageIO"), e.getMessage(), e); //$NON-NLS-1$
      } catch (final ClassNotFoundException e) {
        showInternalError(Messages.getString("Launcher.InternalErrorLoadingLocalStorageClass"), e.getMessage(), e); //$NON-NLS-1$
      } catch (final ClassCastException e) {
        showInternalError(Messages.getString("Launcher.InternalErrorLoadingLocalStorageClass"), e.getMessage(), e); //$NON-NLS-1$
      } catch (final Exception e) {
        showInternalError(Messages.getString("Launcher.InternalErrorLoadingLocalStorageGeneral"), e.getMessage(), e); //$NON-NLS-1$
      }
    }
    // Reached when no file exists or reading failed; the backup comes first because clearModel
    // saves and overwrites the file.
    backupModel();
    // return a new model if there was an error while loading the existing one
    clearModel();
    return model;
  }

  private void modeleditor(final Model model) {
    // no-op in this build
  }

  private void backupModel() {
    final File model = getModelStorageFile();
    if (!model.exists()) {
      log(Level.FINE, "No local storage exists to backup " + model.getAbsolutePath()); //$NON-NLS-1$
      return;
    }
    // The copy sits beside the file with .bak- and the current time in milliseconds appended, so
    // earlier backups are kept.
    final File backup = new File(getModelStorageFile() + ".bak-" + Calendar.getInstance().getTimeInMillis()); //$NON-NLS-1$
    try {
      IOUtils.get().fileCopy(model, backup);
    } catch (final IOException e) {
      showInternalError(Messages.getString("Launcher.InternalErrorBackupLocalStorage"), e.getMessage(), e); //$NON-NLS-1$
    }
  }

  /**
   * Writes the build stamp, or the current time for a build stamped 0, before the model, so an
   * older build refuses the file through load's version check. A null model is not written; an
   * IOException shows an error naming the file path.
   */
  public void save() {
    if (model == null) {
      return;
    }
    try (final ObjectOutputStream outStream = new ObjectOutputStream(new FileOutputStream(getModelStorageFile()))) {
      long version = Updater.getBuildTimeStamp();
      if (version == 0) {
        // use the current time to prevent writing the model where
        // version=0 is shown, which happens when running
        // from eclipse
        version = System.currentTimeMillis();
      }

      if (!isModelEditorEnabled) {
        outStream.writeObject(Long.valueOf(version));
      }
      // if model editor is active don't write marker - even without marker it is compatible with previous version
      outStream.writeObject(model);
      outStream.close();
    } catch (final IOException e) {
      showMessage(de.ixveza.eclipse.launcher.utils.MessageType.ERROR, Messages.getString("Launcher.ErrorSave"), //$NON-NLS-1$
          getModelStorageFile().getAbsolutePath(), e);
    }
  }

  private File getModelStorageFile() {
    return getConfiguration().getModelStorageFile();
  }

  private void setPage(final Page<?> page) throws MalformedURLException, IOException {
    // currentPage is set before loading so that pageInitialized, run when the load succeeds,
    // initialises this page.
    currentPage = page;
    URL url = getResource(page.getFileName());
    if (url == null) {
      throw new IllegalArgumentException("HTML file '" + page.getFileName() + "' for '" + page.getClass().getSimpleName()
          + "' not found.");
    }

    // Adds the page's simple class name as a query parameter, e.g. start.html?page=StartPage. A
    // missing HTML file throws IllegalArgumentException, which switchPage's catches do not cover.
    url = new URL(url.toExternalForm() + "?page=" + URLEncoder.encode(page.getClass().getSimpleName(), "UTF-8"));
    log(Level.FINEST, "Loading " + url.toExternalForm());
    webEngine.load(url.toExternalForm());
  }

  /**
   * Set by switchPage once prepareModules has run, so the modules are prepared once per launcher.
   */
  private boolean modulesPrepared = false;

  private Page<?> currentPage;

  /**
   * Set by start through loadModel or clearModel; the many getters reading it need it loaded.
   */
  private Model model;

  public boolean isModulesPrepared() {
    return modulesPrepared;
  }

  public <P extends Page<?>> Future<P> switchPage(final P page) {
    // Validation messages of the old page are closed before the thread check; the method must be
    // called on the FX thread.
    clearValidationMessages();
    checkThread();
    // Asking for the current page again does not reload it; only the pending message is displayed.
    if (getCurrentPage() != page) {
      synchronized (this) {
        // Jobs are marked as not operating until pageInitialized sets them back, under the same
        // lock, once the new page has loaded.
        getJobManager().setOperating(false);
      }
      // The model is saved on each change of page, before the old page is left.
      save();

      final Page<?> oldPage = getCurrentPage();

      try {
        if (oldPage != null) {
          oldPage.leave(page);
        }

        // The first start page, full or empty, prepares the modules; the licence pages before it
        // do not.
        if (!modulesPrepared && ((page instanceof StartPage) || (page instanceof StartPageEmpty))) {
          prepareModules();
          modulesPrepared = true;
        }
        log(Level.INFO, "Switching page {0} -> {1}", currentPage != null ? currentPage.getClass().getName() : "N/A",
            page != null ? page.getClass().getName() : "N/A");
        setPage(page);
      } catch (final MalformedURLException e) {
        showInternalError(Messages.getString("Launcher.InternalErrorLocatingResource") + e, e); //$NON-NLS-1$
        // null rather than a future when the page could not be loaded; the error is already shown.
        return null;
      } catch (final IOException e) {
        showInternalError(Messages.getString("Launcher.InternalErrorSwitchPage"), oldPage, page, e); //$NON-NLS-1$
        return null;
      }
    }

    // The returned future completes after the head message is displayed on the FX thread and
    // yields the page.
    return start(new Task<P>() {
      @Override
      protected P call() throws Exception {
        displayMessage();
        return page;
      }
    }, true);
  }

  public void checkThread() {
    if (!Platform.isFxApplicationThread()) {
      throw new IllegalStateException("Must be in JavaFX application thread!");
    }
  }

  @Override
  public <T extends Runnable> T start(final T task, final boolean inUIThread) {
    // inUIThread true queues the task onto the FX thread; false runs it in the background.
    return getJobManager().start(task, inUIThread);
  }

  protected synchronized void pageInitialized() {
    // Needs a current page, which setPage sets before loading; init and onLoad run before jobs may
    // operate again.
    final Page<?> page = getCurrentPage();
    page.init();
    page.onLoad();

    checkThread();
    getJobManager().setOperating(true);
    // a message displayed while init handed over to another page went to the page being replaced,
    // so the page that loaded last displays the pending messages again
    if (getCurrentPage() == page) {
      displayMessage();
    }
  }

  @Override
  public URL getResource(String filename) throws IOException {
    // Looks the name up on the class path, relative to this class's package unless it starts with
    // a slash, then prefers a loose file over the jar entry.
    URL resource = Launcher.class.getResource(filename);
    if (resource != null) {
      final File localJarFile = Updater.getLocalJarFile(resource);
      if (localJarFile != null) {
        if (filename.startsWith("/")) {
          filename = filename.substring(1);
        }
        // Example: for a jar at /a/b/c/d/lib/x.jar and /html/start.html,
        // /a/b/c/d/lib/html/start.html is tried first, then /a/b/html/start.html four levels up; a
        // path too short for that throws NullPointerException, which keeps the class-path URL.
        File localFile = new File(localJarFile.getParent(), filename);
        if (localFile.isFile()) {
          resource = localFile.toURI().toURL();
        } else {
          try {
            localFile = new File(localJarFile.getParentFile().getParentFile().getParentFile().getParentFile(),
                filename);
            if (localFile.isFile()) {
              resource = localFile.toURI().toURL();
            }
          } catch (final NullPointerException e) {
            // ignore
          }
        }
      }
    }
    return resource;
  }

  public Message showNotification(final Notification notification) {
    // Reads the field directly, so the manager must exist through getNotificationsManager or
    // setNotificationsManager; a notification the manager does not fire yields null and nothing is
    // shown.
    if (notificationsManager.fireNotification(notification)) {
      final de.ixveza.eclipse.launcher.utils.MessageType messageType = LauncherNotification.toMessageType(notification.getType());
      final String message = notification.getMessage();
      final Object[] parameters = notification.getMessageParameters().toArray();
      return showMessage(messageType, message, parameters);
    } else {
      return null;
    }
  }

  public Message showInternalError(final String details, final Object... parameters) {
    // These three shortcuts use the type's own timeout and no profile.
    return showMessage(de.ixveza.eclipse.launcher.utils.MessageType.INTERNAL_ERROR, details, parameters);
  }

  public Message showError(final String details, final Object... parameters) {
    return showMessage(de.ixveza.eclipse.launcher.utils.MessageType.ERROR, details, parameters);
  }

  public Message showWarning(final String details, final Object... parameters) {
    return showMessage(de.ixveza.eclipse.launcher.utils.MessageType.WARNING, details, parameters);
  }

  public Message showMessage(final de.ixveza.eclipse.launcher.utils.MessageType type, final String messageTemplate, final Object... parameters) {
    return showMessage(type, (Profile) null, de.ixveza.eclipse.launcher.utils.MessageType.DEFAULT_TIMEOUT, messageTemplate, parameters);
  }

  @Override
  public void displayMessage(final de.ixveza.eclipse.launcher.utils.MessageType type, final String messageTemplate, final Object... parameters) {
    showMessage(type, messageTemplate, parameters);
  }

  /**
   * showMessage with its own timeout in milliseconds (MessageType.DEFAULT_TIMEOUT keeps the
   * type's). The launcher has one message pane, so the profile the message is about does not
   * change where it shows.
   */
  public Message showMessage(final de.ixveza.eclipse.launcher.utils.MessageType type, final Profile profile, final int timeout,
      final String messageTemplate, final Object... parameters) {
    // search for a Throwable among the parameters
    final Throwable e = LogManager.get().findThrowable(parameters);

    // A Throwable among the parameters is found first so it can be logged with its stack; it still
    // stays among the parameters given to formatMessage.
    final String formattedMessage = formatMessage(messageTemplate, parameters);
    // Validation, plain and internal errors record the text as lastError with a timestamp; other
    // types are only logged at FINE.
    switch (type) {
    case VALIDATION_ERROR:
      setLastError(formattedMessage);
      log(Level.WARNING, "Validation Error " + formattedMessage); //$NON-NLS-1$
      break;
    case ERROR:
      setLastError(formattedMessage);
      log(Level.WARNING, "Shown Error: " + formattedMessage, e); //$NON-NLS-1$
      break;
    case INTERNAL_ERROR:
      final String prefix = "Internal Error: ";
      // Example: details "Cannot copy {0}" with parameters x and e give "Internal Error: Cannot
      // copy x [x, e]" as lastError.
      final String error = prefix + formattedMessage + " " + Arrays.asList(parameters); //$NON-NLS-1$
      setLastError(error);
      if (e == null) {
        // Without a Throwable a new Exception is logged so the log still shows where the internal
        // error came from.
        log(Level.SEVERE, error, new Exception("Received internal Error without Throwable!")); //$NON-NLS-1$
      } else {
        log(Level.SEVERE, error, e);
      }
      break;
    default:
      log(Level.FINE, "Shown " + type.toCssClass() + " message: " + formattedMessage, e); //$NON-NLS-1$
      break;
    }
    final String message;
    if (type == de.ixveza.eclipse.launcher.utils.MessageType.INTERNAL_ERROR) {
      // Internal errors are shown inside the general localized template, with the formatted
      // details as its parameter.
      message = MessageFormat.format(
          Messages.getString("Launcher.InternalErrorGeneralMessageWithDetails"), formattedMessage); //$NON-NLS-1$
    } else {
      message = formattedMessage;
    }

    return pushMessageOrError(new Message(), type, timeout, message);
  }

  /**
   * A one-dot key such as Launcher.MessageOffline is replaced by its text; {n} are then filled
   * with the parameters.
   */
  public String formatMessage(String messageTemplate, final Object... parameters) {
    // check message template against message key pattern
    if ((messageTemplate != null) && messageTemplate.matches("[A-Za-z0-9]+\\.[A-Za-z0-9]+")) {
      // Only a template shaped like Word.Word, e.g. Launcher.MessageOffline, is looked up; a
      // lookup returning the key between exclamation marks counts as missing, and the key itself
      // stays the template.
      final String fromMessages = Messages.getString(messageTemplate);
      if ((fromMessages != null) && !fromMessages.equals('!' + messageTemplate + '!')) {
        messageTemplate = fromMessages;
      }
    }
    // Formatting runs even without parameters, so single quotes are still consumed as
    // MessageFormat quoting; with parameters a null template formats as empty text.
    if ((parameters != null) && (parameters.length > 0)) {
      return MessageFormat.format(messageTemplate != null ? messageTemplate : "", parameters); //$NON-NLS-1$
    } else {
      return MessageFormat.format(messageTemplate, new Object[0]);
    }
  }

  /**
   * Shows the question with one button per option; its answer is the chosen option's index, or
   * -1 when it is closed (AnswerQuestionHandler).
   */
  public Question showQuestion(final de.ixveza.eclipse.launcher.utils.MessageType type, final String question, final String... options) {
    // The question text is formatted without parameters and gets the default timeout; the options
    // are stored on the Question for its buttons.
    final Question message = new Question();
    message.setOptions(options);
    return pushMessageOrError(message, type, de.ixveza.eclipse.launcher.utils.MessageType.DEFAULT_TIMEOUT,
        formatMessage(question));
  }

  private <M extends Message> M pushMessageOrError(final M message, final de.ixveza.eclipse.launcher.utils.MessageType type,
      final int timeout, final String messageText) {
    // The message gets its type, timeout, text and this launcher, then goes to the front: if A is
    // shown and B is pushed, B is displayed, and closing B displays A again.
    message.setType(type);
    message.setTimeout(timeout);
    message.setMessage(messageText);
    message.setLauncher(this);
    messages.addFirst(message);
    displayMessage();
    return message;
  }

  private FutureTask<Message> displayMessage() {
    // Displays the head only; an empty deque returns null.
    final Message messageToBeDisplayed = messages.peekFirst();
    if (messageToBeDisplayed == null) {
      // no messages to be displayed
      return null;
    }
    return messageToBeDisplayed.display();
  }

  public static final Logger LOGGER = LogManager.get().getLogger(Launcher.class.getName());

  protected static Configuration mainConfiguration;

  private static SingleProcessInstance mainSingleProcessInstance;

  public static void main(final String[] args) {
    final List<String> argList = Arrays.asList(args);
    LOGGER.info("Application started via main" + argList + " method.");

    OSUtils.get().registerWithTaskbar("ExampleVendor.Eclipse.Launcher.1"); //$NON-NLS-1$

    // The asserts are checked only with -ea; they guard that main runs once per VM before JavaFX
    // creates the Launcher.
    assert mainConfiguration == null : "There should not be a Configuration yet.";
    mainConfiguration = new Configuration();
    // Arguments are processed with true here; start processes the same JavaFX parameters again
    // with false.
    mainConfiguration.processProgramArguments(true, argList);

    if (mainConfiguration.isDebug()) {
      LOGGER.info("Starting in debug mode.");
    } else if (Configuration.isStageMode()) {
      LOGGER.info("Starting not in production mode.");
    }

    // In test mode no single-process guard is made here; start runs the tests and exits before its
    // own guard check.
    if (mainConfiguration.getTestToBeRun() == null) {
      assert mainSingleProcessInstance == null : "There should not be a SingleProcessInstance yet.";
      mainSingleProcessInstance = new SingleProcessInstance(mainConfiguration);
      if (mainSingleProcessInstance.triggerSingleProcessInstance(null)) {
        // other instance got our parameters and should be visible => exit
        Platform.exit();
        return;
      }
    }

    LOGGER.finest("Invoking JavaFX launch method.");
    // JavaFX creates the Launcher instance and calls start(Stage), where initBehavior adopts the
    // two static objects built above.
    launch(args);
  }

  public Object executeScript(final String script) {
    return executeScript(script, null);
  }

  /**
   * The page and the launcher's own elements (e.g. the global progress) share the one WebView.
   */
  public Object executeGlobalScript(final String script) {
    // Same as executeScript, since the one WebView serves the page and the launcher's own
    // elements.
    return executeScript(script);
  }

  public Object executeScript(final String script, final Collection<Future<?>> resultsOfInvokedJavaActions) {
    // resultsOfInvokedJavaActions is handed to the bridge together with the script; closeMessage
    // collects into it and waits on what it gets. A failure is rethrown as a RuntimeException
    // naming the script and the current page's class.
    checkThread();
    try {
      if (isDebug()) {
      }
      return javascriptBridge.executeScript(webEngine, script, resultsOfInvokedJavaActions);
    } catch (final Exception e) {
      throw new RuntimeException("Error executing JavaScript \"" + script + "\" in "
          + currentPage.getClass().getSimpleName(), e);
    }
  }

  /**
   * Passes an action id and its string parameters to the page; with no page the result is null.
   */
  public Object action(final Page<?> page, final String id, final String... parameters) throws Exception {
    if (page != null) {
      return page.action(id, parameters);
    } else {
      return null;
    }
  }

  @Override
  public Model getModel() {
    return model;
  }

  public Page<?> getCurrentPage() {
    return currentPage;
  }

  public HTTPListener getHttpListener() {
    return getSingleProcessInstance().getHttpListener();
  }

  /**
   * One instance per page class, created on first request by internallyGetPage and reused
   * afterwards, so a page keeps its state between visits.
   */
  private Map<Class<? extends Page<?>>, Page<?>> pages = new HashMap<>();

  private TrayIcon trayIcon;

  private UpdateTaskManager updateTaskManager;

  private BorderPane browserContainer;

  private IxvezaAnalytics ixvezaAnalytics;

  // For resizing the browser component.
  int lastWidth;

  int lastHeight;

  // for avoiding to close on focus change
  boolean showingModalDialog;

  /**
   * Text of the last error-type message, with its time in lastErrorTime; cleared by
   * clearLastError.
   */
  private String lastError;

  private boolean isLicensePage(final Class<?> pageClass) {
    return pageClass.equals(LicensePage.class) || pageClass.equals(LicensePage2.class);
  }

  @SuppressWarnings("unchecked")
  public <T extends Page<?>> T getPage(final Class<T> pageClass) {
    if (pageClass == null) {
      throw new IllegalArgumentException("pageClass cannot be null");
    }

    if (!getModel().isLicenseAccepted("1.0") && !isLicensePage(pageClass)) {
      if (isLicensePage(pageClass)) {
        getPage(pageClass).activate();
      } else {
        getPage(LicensePage.class).activate();
      }
      return null;
    }
    return internallyGetPage(pageClass);
  }

  /**
   * getPage without switching to the licence page: until the licence is accepted, every page but
   * the licence pages is refused with null all the same.
   */
  @SuppressWarnings("unchecked")
  public <T extends Page<?>> T internallyGetPage(final Class<T> pageClass) {
    // The same licence gate as getPage, without activating anything.
    if (!getModel().isLicenseAccepted("1.0") && !isLicensePage(pageClass)) {
      return null;
    }

    if (Page.class.isAssignableFrom(pageClass)) {

      T page = (T) pages.get(pageClass);
      if (page == null) {
        try {
          // Pages are built with their no-argument constructor and initialised with this launcher
          // and the bridge; a failed creation is reported, returns null and is not cached, so the
          // next request tries again.
          page = pageClass.newInstance();
          page.init(this, javascriptBridge);
        } catch (final InstantiationException e) {
          showInternalError(Messages.getString("Launcher.InternalErrorCreatingPage") + e, e); //$NON-NLS-1$
          return null;
        } catch (final IllegalAccessException e) {
          showInternalError(Messages.getString("Launcher.InternalErrorCreatingPageIllegalAccess"), e); //$NON-NLS-1$
          return null;
        }
        pages.put(pageClass, page);
      }
      return page;
    } else {
      return null;
    }
  }

  public <R extends Runnable> R start(final R task) {
    return getJobManager().start(task);
  }

  public void quit() {
    // Order matters: the window is hidden, the current page left and the model saved before
    // services shut down and the tray icon is removed, then JavaFX exits.
    log(Level.INFO, "About to quit application.");
    getStage().hide();
    final Page<?> page = getCurrentPage();
    if (page != null) {
      page.leave(null);
    }
    save();
    internalShutdown();
    uninstallTrayIcon();

    log(Level.FINER, "Shutting down JavaFX.");

    Platform.exit();

    // A daemon watchdog: if the VM is still alive ten seconds later it calls System.exit(0); being
    // a daemon it does not keep the VM alive itself, and an interrupt skips the exit.
    final Thread terminator = new Thread("VM Terminator") {
      @Override
      public void run() {

        try {
          Thread.sleep(10000);
          LOGGER.warning("Calling System.exit(0) as VM did not terminate properly!");
          System.exit(0);
        } catch (final InterruptedException e) {
          // do not exit if interrupted - someone else did already.
        }
      }
    };
    terminator.setDaemon(true);
    terminator.start();
  }

  protected void internalShutdown() {
    // Stops pinging, drops event subscribers and releases the single-process guard, then shuts the
    // job manager down last; failures from the bus and the guard are shown without stopping the
    // later steps.
    if (pingTask != null) {
      pingTask.cancel();
    }
    pingTask = null;
    try {
      getEventBus().unsubscribeAll();
    } catch (final RuntimeException e) {
      showInternalError("Error shutting down event bus", e);
    }
    try {
      getSingleProcessInstance().shutdown();
    } catch (final IOException e) {
      showInternalError(Messages.getString("Launcher.InternalErrorReleasingFileLock"), e); //$NON-NLS-1$
    }
    getJobManager().shutdown();
  }

  public void close() {
    // In debug mode the window is closed at once; otherwise checkForUpdate decides. The
    // temporary-file cleanup is scheduled in both cases.
    if (isDebug()) {
      doClose();
    } else {
      checkForUpdate();
    }
    runDeleteNanoHttpFilesTask();
  }

  private void checkForUpdate() {
    // performAutoUpdate(false) returns true when the updater was started, and then the window is
    // not hidden. In both cases a background download of an available update follows, and a
    // failure to start it is ignored.
    if (!updateTaskManager.performAutoUpdate(false)) {
      doClose();
    }
    try {
      start(new Task<Boolean>() {
        @Override
        protected Boolean call() throws Exception {
          updateTaskManager.downloadNowIfAvailable();
          return true;
        }
      });
    } catch (final Exception e) {
    }
  }

  private void doClose() {
    // On the FX thread: with a tray icon the windows are only hidden and the model saved, so the
    // launcher keeps running; without one the launcher quits.
    start(new Runnable() {
      @Override
      public void run() {
        if (trayIcon == null) {
          quit();
        } else {
          if (primaryStage != null) {
            primaryStage.hide();
          }
          getStage().hide();
          save();
        }
      }
    }, true);
  }

  /**
   * The public overloads install the client plugin and do not run setup.
   */
  public Future<Process> launch(final Profile profile) {
    return launch(profile, null);
  }

  public Future<Process> launch(final Profile profile, final String category) {
    return launch(profile, true, false, category);
  }

  protected Future<Process> launch(final Profile profileParameter, final boolean installClient, final boolean runSetup) {
    return launch(profileParameter, installClient, runSetup, null);
  }

  protected Future<Process> launch(final Profile profileParameter, final boolean installClient, final boolean runSetup,
      final String category) {
    return start(new Task<Process>() {

      @Override
      protected Process call() throws Exception {
        final Profile profile;

        // A profile neither private nor owned is launched through its private fork: the fork is
        // created, the start page scrolls to it and the page refreshes.
        if (profileParameter.isPrivate() || profileParameter.isOwned()) {
          profile = profileParameter;
        } else {
          log(Level.INFO,
              "Launch Profile !profileParameter.isPrivate() && !profileParameter.isOwned() with id "
                  + profileParameter.getId());
          profile = forkOnlineProfile(profileParameter);
          final Page<?> currentPage = getCurrentPage();
          if (currentPage instanceof StartPage) {
            ((StartPage) currentPage).scrollTo(profile);
          }
          refreshPage();
        }

        final String installLocation = profile.getInstallLocation();
        if ((installLocation != null) && profile.isInstalled()) {

          // The running state is refreshed first so the switch below sees whether the profile is
          // already running.
          getEclipseClientSetup().refreshRunningState(profile);

          switch (profile.getState()) {
          case INSTALLED:
          case INSTALLED_CANNOT_LAUNCH:
            final LocalEclipseInstallation localEclipseInstallation = profile.getLocalEclipseInstallation();
            final File executable = localEclipseInstallation == null ? null : localEclipseInstallation.getExecutable();

            if (executable != null) {
              // An invalid JRE in the installation's ini file switches to the JRE confirmation
              // page on the FX thread and ends this launch with null.
              if (getEclipseClientSetup().hasInvalidJRESpecifiedInIni(localEclipseInstallation)) {
                final FixJREConfirmationPage page = getPage(FixJREConfirmationPage.class);
                page.setProfile(profile);
                start(new Task<Void>() {
                  @Override
                  protected Void call() throws Exception {
                    page.activate();
                    return null;
                  }
                }, true);
                return null;
              }

              final URL splashURL = profile.getLocalEclipseInstallation().getSplash();
              Splash splash = null;
              if (splashURL == null) {
                log(Level.WARNING, "No splash found for profile " + profile.getDisplayname());
              } else {
                splash = new Splash(splashURL, getStage(), StageStyle.TRANSPARENT);
                splash.show(500);
              }

              if (installClient) {
                showMessage(de.ixveza.eclipse.launcher.utils.MessageType.INFO, Messages.getString("Launcher.MessagePrepareLaunchInstallExporter"), //$NON-NLS-1$
                    profile.getDisplayname());

                final ProgressSpinner spinner = new ProgressSpinner(profile, Launcher.this);
                spinner.schedule();

                // The state lock is held only to set INSTALLED before the client plugin is
                // installed.
                try (final Profile.CloseableLock stateLock = profile.lockState()) {
                  stateLock.setState(Profile.State.INSTALLED);
                }

                // A missing file is ignored and an IllegalStateException only logged, so the
                // launch goes on; the spinner stops and progress shows 1.0 in every case.
                try {
                  getEclipseClientSetup().installProfilesClient(profile);
                } catch (final FileNotFoundException notFound) {
                  // ignore it
                } catch (final IllegalStateException installError) {
                  LogManager.get().log(Level.WARNING, "Installation of exporter plugin failed.", installError);
                } finally {
                  spinner.done();
                  showProgress(profile, 1.0);
                }
              }

              showMessage(de.ixveza.eclipse.launcher.utils.MessageType.INFO, Messages.getString("Launcher.MessageLaunch"), profile.getDisplayname()); //$NON-NLS-1$

              try {
                // The splash closes once the command is built; its further close in finally covers
                // the failure paths.
                final ProcessBuilder.Eclipse cmd = createLaunchCommand(profile, runSetup);
                if (splash != null) {
                  splash.close(500);
                }

                // Clean old log files
                LogFiles.cleanupLogFiles(LogFiles.collectProcessLogs(), Launcher.this, 1);

                // create new log file and redirect all output to it
                final File logFile = LogFiles.createProcessLogFile(profile.getId());
                // Standard error is merged into standard output and both go to a fresh per-profile
                // log file.
                cmd.redirectErrorStream(true).redirectOutput(logFile);
                LogManager.get().log(Level.INFO, "Logging Eclipse output to {0}", logFile.getName());

                // After the process starts the profile is RUNNING, a background listener waits for
                // its exit, and the launcher window is closed; an IOException shows an error and
                // the task returns null.
                final Process process = cmd.exec();
                try (final Profile.CloseableLock stateLock = profile.lockState()) {
                  stateLock.setState(Profile.State.RUNNING);
                }
                refreshPage();
                start(new EclipseProcessListener(profile, process), false);
                close();
                return process;
              } catch (final IOException e) {
                showMessage(de.ixveza.eclipse.launcher.utils.MessageType.ERROR, Messages.getString("Launcher.ErrorLaunchingEclipse"), //$NON-NLS-1$
                    NAME_IXVEZA_ECLIPSE_PROFILE, NAME_IXVEZA_ECLIPSE_CLIENT, e);
              } finally {
                if (splash != null) {
                  splash.close();
                }
              }
            } else {
              showMessage(de.ixveza.eclipse.launcher.utils.MessageType.ERROR, Messages.getString("Launcher.ErrorEclipseExecutableNotFound"), //$NON-NLS-1$
                  NAME_IXVEZA_ECLIPSE_PROFILE, NAME_IXVEZA_ECLIPSE_CLIENT);
            }
            break;
          case DIRECTOR_IN_PROGRESS:
          case INSTALL_IN_PROGRESS:
            showMessage(de.ixveza.eclipse.launcher.utils.MessageType.WARNING, Messages.getString("Launcher.ErrorCurrentlyInstalling"), //$NON-NLS-1$
                profile.getDisplayname());
            break;
          case NOT_INSTALLED:
            // should have been handled above
            throw new IllegalStateException("Should have been handled above.");
          case RUNNING:
            showMessage(de.ixveza.eclipse.launcher.utils.MessageType.INFO, Messages.getString("Launcher.MessageProfileAlreadyRunning"), //$NON-NLS-1$
                profile.getDisplayname());
            break;
          default:
            break;
          }
        } else if ((profile.isOnline() && !profile.isInstalled()) || (profile.getUpstream() != null)) {
          // Not installed but online, or with an upstream, leads to the install confirmation page
          // with the category; any other case reports an empty install location.
          log(Level.INFO,
              "Launch Profile ((profile.isOnline() && !profile.isInstalled()) || profile.getUpstream() != null) with id {0} and upstream {1} ",
              profile.getId(), profile.getUpstream() != null ? profile.getUpstream().getId() : "upstream is null");
          confirmInstallation(profile, category);
        } else {
          showError(Messages.getString("Launcher.ErrorInstallLocationEmpty")); //$NON-NLS-1$
        }
        return null;
      }

    });
  }

  /**
   * Waits in the background for the launched process to end, sets the profile's state from the
   * exit code, refreshes the page and shows the launcher again in normal mode on the FX thread. It
   * blocks in waitFor, so launch starts it with false.
   */
  public class EclipseProcessListener extends Task<Void> {

    private final Profile profile;

    private final Process process;

    public EclipseProcessListener(final Profile profile, final Process process) {
      this.profile = profile;
      this.process = process;
    }

    @Override
    protected Void call() throws Exception {
      // Exit code 0 reports a normal exit. 23 and 24 (restart and relaunch) leave the state
      // RUNNING. Any other code marks a profile that is currently RUNNING or INSTALLED as
      // INSTALLED_CANNOT_LAUNCH and shows a warning.
      final int result = process.waitFor();
      boolean exited = true;
      if (result == 0) {
        showMessage(de.ixveza.eclipse.launcher.utils.MessageType.INFO, Messages.getString("Launcher.MessageProfileExitNormally"), //$NON-NLS-1$
            profile.getDisplayname());
      } else if (result == ECLIPSE_EXIT_CODE_RESTART || result == ECLIPSE_EXIT_CODE_RELAUNCH) {
        // restart or relaunch requested
        exited = false;
        showMessage(de.ixveza.eclipse.launcher.utils.MessageType.INFO, Messages.getString("Launcher.MessageProfileRestart"), //$NON-NLS-1$
            profile.getDisplayname());
      } else {
        // error
        LOGGER.warning(MessageFormat.format("Launching profile ''{0}'' returned {1} - marking as 'cannot launch'.",
            profile.getDisplayname(), result));
        try (final Profile.CloseableLock lock = profile.lockState()) {
          // need to check again in protected state
          if (profile.getState() == Profile.State.RUNNING || profile.getState() == Profile.State.INSTALLED) {
            // Only RUNNING or INSTALLED profiles are marked; a state changed meanwhile, e.g. to
            // INSTALL_IN_PROGRESS, is left alone.
            lock.setState(Profile.State.INSTALLED_CANNOT_LAUNCH);
          }
        } catch (final InterruptedException e) {
          // ignore it - we did our best
          Thread.currentThread().interrupt();
        }
        showMessage(de.ixveza.eclipse.launcher.utils.MessageType.WARNING, Messages.getString("Launcher.WarningProfileExitError"), //$NON-NLS-1$

            profile.getDisplayname());
      }
      // Every exit except 23 and 24 returns a profile still RUNNING to INSTALLED under the lock.
      if (exited) {
        try (final Profile.CloseableLock lock = profile.lockState()) {
          // need to check again in protected state
          if (profile.getState() == Profile.State.RUNNING) {
            lock.setState(Profile.State.INSTALLED);
          }
        } catch (final InterruptedException e) {
          // ignore it - we did our best
          Thread.currentThread().interrupt();
        }
      }
      refreshPage();
      start(new Runnable() {
        @Override
        public void run() {
          show(false);
        }
      }, true);
      return null;
    }
  }

  public Profile forkProfile(final Profile originalProfile) throws IOException {
    // The fork takes over the favorite flag and is moved to the top of the model; a private source
    // profile leaves the fork's own name and subline unchanged.
    final Profile profile = originalProfile.fork();
    if (!originalProfile.isPrivate()) {
      String forkedDisplayName = MessageFormat.format(Messages.getString("Launcher.ForkedProfileDisplayname"), //$NON-NLS-1$
          originalProfile.getDisplayname(), originalProfile.getSubline());
      // Runs of whitespace left by the template, e.g. "Name  (x)", shrink to one space, giving
      // "Name (x)".
      forkedDisplayName = forkedDisplayName.replaceAll("\\s+", " ");
      profile.setDisplayname(forkedDisplayName);
      String forkedSubline = MessageFormat.format(Messages.getString("Launcher.ForkedProfileSubline"), //$NON-NLS-1$
          originalProfile.getDisplayname(), originalProfile.getSubline());
      forkedSubline = forkedSubline.replaceAll("\\s+", " ");
      profile.setSubline(forkedSubline);
    }
    profile.setFavorite(originalProfile.isFavorite());
    getModel().move(profile, 0);

    profile.updated();
    return profile;
  }

  /**
   * Needs a login; without one nothing is uploaded, and an upload failure is only logged.
   */
  private void uploadIfPossible(final Profile profile) {
    // if logged in, upload the profile even without input from the user
    if (getCommunication().hasLogin()) {
      try {
        getCommunication().uploadProfile(profile);
      } catch (final IOException e) {
        log(Level.WARNING, "Error while uploading silently.", e);
      }
    }
  }

  public Future<Process> install(final Profile profile) {
    return start(new Task<Process>() {

      @Override
      protected Process call() throws Exception {
        // Waits on the launch that doInstall starts, so the task's result is the started Process,
        // or null when installation or launch did not happen.
        final Future<Process> process = doInstall(profile);
        return process != null ? process.get() : null;
      }
    });
  }

  public Future<Process> updateFork(final Profile profile) {
    // Returns null when no update is available; for NOT_INSTALLED, INSTALL_IN_PROGRESS and
    // DIRECTOR_IN_PROGRESS it throws IllegalStateException.
    if (!profile.isUpdateAvailable()) {
      return null;
    }

    Future<Process> process = null;

    boolean setupChanged = false;
    switch (profile.getState()) {
    case INSTALLED:
    case INSTALLED_CANNOT_LAUNCH:
      // to prevent update during set up in Eclipse, the set up update is done via
      // re-launch with the update set up file,
      // so that Eclipse launches a set up dialog on start that updates using
      // that config file
      setupChanged = copyUpstreamSetupFile(profile);
      if (setupChanged) {
        // will trigger silent update while starting
        process = launch(profile, true, false);
      }
      break;
    case DIRECTOR_IN_PROGRESS:
      throw new IllegalStateException("Cannot update - director call in progress.");
    case INSTALL_IN_PROGRESS:
      throw new IllegalStateException("Cannot update - installation in progress.");
    case NOT_INSTALLED:
      throw new IllegalStateException("Only installed profiles can be updated.");
    case RUNNING:
      // will be picked up the next time download is called - copy to conserve immutable first installed
      // setup file
      setupChanged = copyUpstreamSetupFile(profile);
      break;
    default:
      break;
    }
    showMessage(de.ixveza.eclipse.launcher.utils.MessageType.INFO, Messages.getString("Launcher.MessageUpdatingEclipse"), //$NON-NLS-1$
        profile.getDisplayname());

    // process is null unless an installed profile's setup file changed and a relaunch was started.
    return setup.updateForkTask(profile, process, setupChanged);
  }

  /**
   * @param profile
   * @return <code>true</code> if changed
   * @throws RuntimeException
   *           if failed
   */
  protected boolean copyUpstreamSetupFile(final Profile profile) {
    // Needs an upstream profile; a missing setup file on either side throws IllegalStateException,
    // and equal trimmed contents return false without copying.
    final File setupFile = profile.getSetupFile();
    if (!setupFile.isFile()) {
      throw new IllegalStateException("Installed profile should have a setup file.");
    }
    final File upstreamFile = profile.getUpstream().getSetupFile();
    if (!upstreamFile.isFile()) {
      throw new IllegalStateException("Upstream profile should have a setup file.");
    }
    try {
      final boolean changed = !IOUtils.get().trimmedContentEquals(upstreamFile, setupFile);
      if (!changed) {
        return false;
      }
      IOUtils.get().fileCopy(upstreamFile, setupFile);
      return true;
    } catch (final IOException e) {
      throw new RuntimeException(e);
    }
  }

  private Future<Process> doInstall(final Profile profile) {
    try {
      showMessage(de.ixveza.eclipse.launcher.utils.MessageType.INFO, Messages.getString("Launcher.MessageInstall"), profile.getDisplayname()); //$NON-NLS-1$
      // NaN shows indeterminate progress; the profile counts as installing for the length of
      // setup.install.
      showProgress(profile, Double.NaN);
      installingProfiles.add(profile);
      try {
        setup.install(profile);
      } finally {
        installingProfiles.remove(profile);
      }
      if (getCurrentPage() instanceof StartPage) {
        start(new Runnable() {
          @Override
          public void run() {
            ((StartPage) getCurrentPage()).refresh();
          }
        }, true);
      }
      // A profile not INSTALLED after setup is not launched; otherwise it launches with setup run
      // and without installing the client plugin again.
      if (profile.getState() != Profile.State.INSTALLED) {
        return null;
      }
      profile.updated();
      return launch(profile, false, true);
    } catch (final Exception ex) {
      showInternalError(Messages.getString("Launcher.InternalErrorInstallingProfileGeneral"), profile.getDisplayname(), //$NON-NLS-1$
          ex);
      return null;
    }
  }

  /**
   * @param profile
   * @param progress
   *          a value between 0 (not started) and 1 (finished) or NaN (unknown)
   */
  public void showProgress(final Profile profile, final double progress) {
    // NaN passes this range check, since both comparisons with NaN are false, and stands for
    // unknown progress; only a StartPage shows the result.
    if ((progress > 1) || (progress < 0)) {
      throw new IllegalArgumentException("progress must be between 0 and 1 (inclusive)");
    }
    start(new Runnable() {
      @Override
      public void run() {
        final Page<?> currentPage = getCurrentPage();
        if (currentPage instanceof StartPage) {
          ((StartPage) currentPage).showProgress(profile, progress);
        }
      }
    }, true);
  }

  public void showProgress(final String message, final double percentage) {
    if ((percentage > 1) || (percentage < 0)) {
      throw new IllegalArgumentException("progress must be between 0 and 1 (inclusive)");
    }
    start(new Runnable() {
      @Override
      public void run() {
        if (!Double.isNaN(percentage)) {
          // Example: ("Loading", 0.5) runs showGlobalProgress('Loading', 0.5); NaN leaves the
          // percentage out. Single quotes in the message are escaped for the script string.
          executeScript("showGlobalProgress('" + JavascriptBridge.escapeSingleQuote(message) + "', " + percentage
              + ");");
        } else {
          executeScript("showGlobalProgress('" + JavascriptBridge.escapeSingleQuote(message) + "');");
        }
      }
    }, true);
  }

  public void clearModel() {
    // The RuntimeException is logged only to record the caller's stack; the fresh model is saved
    // at once, replacing the stored file.
    LOGGER.log(Level.WARNING, "Clearing Model!", new RuntimeException("See who has done it."));
    model = new Model();
    initModel(model);
    save();
  }

  private void initModel(final Model model) {
    model.setApplication(this);
    initLauncherUsageData(model);
  }

  public void initLauncherUsageData(final Model model) {
    final LauncherUsageData launcherUsageData = model.getLauncherUsageData();
    // The first-start date is set once and kept when the model is loaded again.
    if (launcherUsageData.getFirstLauncherStart() == null) {
      launcherUsageData.setFirstLauncherStart(new Date());
    }
  }

  @Override
  public Communication getCommunication() {
    return communication;
  }

  public IxvezaAnalytics getIxvezaAnalytics() {
    if (ixvezaAnalytics == null) {
      // Built on first use with the client id stored in the model, so the model must be loaded.
      ixvezaAnalytics = new IxvezaAnalytics(this, getModel().getGoogleAnalyticsCid());
    }
    return ixvezaAnalytics;
  }

  public void hideLoadingSpinnerVisible() {
    showSocialLoadingSpinnerVisible(null, false);
  }

  public void showSocialLoadingSpinnerVisible(final String service, final boolean visible) {
    start(new Runnable() {
      // On the FX thread; visible true shows the spinner for the given service, false hides it and
      // ignores service.
      @Override
      public void run() {
        if (visible) {
          executeScript("showSocialLoadingSpinner('" + service + "');");
        } else {
          executeScript("hideSocialLoadingSpinner();");
        }
      }
    }, true);
  }

  public Future<Void> login(final String email, final String password) {
    return start(new Task<Void>() {
      @Override
      protected Void call() throws Exception {
        try {
          // A 403 reply means a wrong password; other HTTP errors were shown already. cancel()
          // keeps succeeded from running, so only a successful login opens the start page.
          getCommunication().login(email, password);
        } catch (final HttpException e) {
          if (e.getCode() == 403) {
            showMessage(de.ixveza.eclipse.launcher.utils.MessageType.VALIDATION_ERROR, Messages.getString("Launcher.ErrorWrongPassword")); //$NON-NLS-1$
          }
          // no else, as error was shown already
          this.cancel();
        } catch (final RuntimeException e) {
          showError("Launcher.ErrorLoginFailed", e); //$NON-NLS-1$
          this.cancel();
        }
        return null;
      }

      @Override
      protected void succeeded() {
        internalLoginSucceeded(email);
      }
    });
  }

  public Future<OAuthRedirectInfo> loginOAuth(final String service) {
    return start(new Task<OAuthRedirectInfo>() {
      @Override
      protected OAuthRedirectInfo call() throws Exception {
        try {
          showSocialLoadingSpinnerVisible(service, true);
          // The spinner shows while the login URL is fetched; on success the system browser opens
          // the redirect and waitForOAuthLogin waits with the returned state, hiding the spinner
          // when it is done.
          return getCommunication().getOAuthLoginURL(service);
        } catch (final RuntimeException e) {
          showError("Launcher.ErrorLoginFailed", e); //$NON-NLS-1$
          this.cancel();
          return null;
        }
      }

      @Override
      protected void succeeded() {
        try {
          final OAuthRedirectInfo oAuthRedirectInfo = get();
          browse(oAuthRedirectInfo.getRedirectUri());
          waitForOAuthLogin(service, oAuthRedirectInfo.getState());
        } catch (InterruptedException | ExecutionException e) {
          throw new RuntimeException(e);
        }
      }

      @Override
      protected void failed() {
        hideLoadingSpinnerVisible();
        super.failed();
      }

      @Override
      protected void cancelled() {
        hideLoadingSpinnerVisible();
        super.cancelled();
      }
    });
  }

  private void waitForOAuthLogin(final String service, final String state) {
    start(new Task<String>() {
      @Override
      protected String call() throws Exception {
        try {
          // Returns the email the login ended with, which succeeded passes to
          // internalLoginSucceeded; done hides the spinner whatever the outcome.
          return getCommunication().waitForOAuthLogin(service, state);
        } catch (final AccessDeniedException | RuntimeException e) {
          showError("Launcher.ErrorLoginOAuthFailed", service, e); //$NON-NLS-1$
          cancel();
          return null;
        }
      }

      @Override
      protected void succeeded() {
        try {
          internalLoginSucceeded(get());
        } catch (InterruptedException | ExecutionException e) {
          throw new RuntimeException(e);
        }
      }

      @Override
      protected void done() {
        hideLoadingSpinnerVisible();
        super.done();
      }
    });
  }

  public Future<Void> refreshLogin() {
    return start(new Task<Void>() {

      @Override
      protected Void call() throws Exception {
        try {
          getCommunication().refreshLogin();
        } catch (final RuntimeException e) {
          showError("Launcher.ErrorLoginFailed", e); //$NON-NLS-1$
          cancel();
        }
        return null;
      }

      @Override
      protected void succeeded() {
        // Only a StartPage is refreshed after the login is renewed.
        if (getCurrentPage() instanceof StartPage) {
          refreshPage();
        }
      }
    });
  }

  public Future<Boolean> register(final String email, final String password, final String username) {
    return start(new Task<Boolean>() {
      @Override
      protected Boolean call() throws Exception {
        try {
          return getCommunication().register(email, password, username);
        } catch (final HttpException httpException) {
          // 428 means the account already exists and 403 invalid data; each error cancels the
          // task, so succeeded runs only after a registration call that returned.
          if (httpException.getCode() == 428) {
            showError(Messages.getString("Launcher.ErrorAccountAlreadyExists"), httpException); //$NON-NLS-1$
          } else if (httpException.getCode() == 403) {
            showError(Messages.getString("Launcher.ErrorRegistrationFailedInvalid"), httpException); //$NON-NLS-1$
          } else {
            showError(Messages.getString("Launcher.ErrorRegistrationFailed"), httpException); //$NON-NLS-1$
          }
          cancel();
        } catch (final Exception exception) {
          showError(Messages.getString("Launcher.ErrorRegistrationFailed"), exception); //$NON-NLS-1$
          cancel();
        }
        return null;
      }

      @Override
      protected void succeeded() {
        getPage(StartPage.class).activate();
        try {
          // true shows the registration success text, false the login success text.
          if (get()) {
            showMessage(de.ixveza.eclipse.launcher.utils.MessageType.SUCCESS, Messages.getString("RegisterPage.MessageRegisterSuccess"), email); //$NON-NLS-1$
          } else {
            showMessage(de.ixveza.eclipse.launcher.utils.MessageType.SUCCESS, Messages.getString("LoginPage.MessageLoginSuccessful"), email); //$NON-NLS-1$
          }
        } catch (InterruptedException | ExecutionException e) {
          throw new RuntimeException(e);
        }
      }
    });
  }

  public Future<Void> restorePassword(final String email) {
    return start(new Task<Void>() {
      @Override
      protected Void call() throws Exception {
        try {
          getCommunication().restorePassword(email);
        } catch (final Exception e) {
          showError(Messages.getString("Launcher.ErrorRestorePasswordFailed"), e); //$NON-NLS-1$
          cancel();
        }
        return null;
      }

      @Override
      protected void succeeded() {
        showMessage(de.ixveza.eclipse.launcher.utils.MessageType.INFO, Messages.getString("LoginPage.ForgotPasswordAnswer"), email); //$NON-NLS-1$
      }
    });
  }

  public void resize(final int originalWidth, final int originalHeight, final boolean addBrowserInsets) {
    // Worked example with insets of 10 on each side: (400, 300, true) treats 400 by 300 as the
    // browser size and makes the window 420 by 320; (400, 300, false) keeps the window at 400 by
    // 300 and the browser at 380 by 280.
    int originalHeightCorrected = originalHeight, originalWidthCorrected = originalWidth;

    originalHeightCorrected = Math.max(0, originalHeightCorrected);
    originalWidthCorrected = Math.max(0, originalWidthCorrected);

    final Insets insetsRoot = getAllInsetsOf(browser.getParent());

    int width = originalWidthCorrected, height = originalHeightCorrected;
    final double insetsWidth = insetsRoot.getLeft() + insetsRoot.getRight();
    final double insetsHeight = insetsRoot.getTop() + insetsRoot.getBottom();

    final int browserWidth, browserHeight;
    if (addBrowserInsets) {
      width += insetsWidth;
      height += insetsHeight;
      browserWidth = originalWidthCorrected;
      browserHeight = originalHeightCorrected;
    } else {
      browserWidth = (int) (originalWidthCorrected - insetsWidth);
      browserHeight = (int) (originalHeightCorrected - insetsHeight);
    }

    // width and height has to be 1 at minimum - 0 might make the Stage not shown
    width = Math.max(1, width);
    height = Math.max(1, height);

    // A call giving the same window size as the last one changes nothing.
    if ((width != lastWidth) || (height != lastHeight)) {
      lastWidth = width;
      lastHeight = height;
      final Stage stage = getStage();
      final boolean resizeWindow = width > stage.getWidth() || height > stage.getHeight();

      // When the window does not need to grow, it keeps its size and only the browser's maximum
      // size animates over 300 ms. Any animation still running is stopped first, in either case.
      if (resizeTimeline != null) {
        resizeTimeline.stop();
      }
      if (!resizeWindow) {
        // animate only when the new size fits into the current window
        resizeTimeline = new Timeline();
        final KeyValue valueW = new KeyValue(browser.maxWidthProperty(), browserWidth);
        final KeyValue valueH = new KeyValue(browser.maxHeightProperty(), browserHeight);
        final KeyFrame frame = new KeyFrame(Duration.millis(300), valueW, valueH);
        resizeTimeline.getKeyFrames().add(frame);
        resizeTimeline.play();
      }

      if (resizeWindow) {
        // The window is hidden during the resize only if it was showing, and shown again
        // afterwards; centerOnScreen places it anew at its grown size.
        final boolean wasShowing = stage.isShowing();
        if (wasShowing) {
          stage.hide();
        }
        browser.setMaxSize(browserWidth, browserHeight);
        browser.setPrefSize(browserWidth, browserHeight);
        stage.setWidth(width);
        stage.setHeight(height);
        stage.centerOnScreen();
        if (wasShowing) {
          stage.show();
        }
      }
    }
  }

  private Insets getAllInsetsOf(Parent component) {
    // Adds the insets of each Region from the given node up to the first parent that is not a
    // Region, e.g. 5 on the margin plus 5 on the container gives 10 per side.
    if (component instanceof Region) {
      final Insets insets = ((Region) component).getInsets();
      final Insets parentsInsets = getAllInsetsOf(component.getParent());
      return new Insets(insets.getTop() + parentsInsets.getTop(), insets.getRight() + parentsInsets.getRight(),
          insets.getBottom() + parentsInsets.getBottom(), insets.getLeft() + parentsInsets.getLeft());
    } else {
      return new Insets(0, 0, 0, 0);
    }
  }

  public void move(final int dx, final int dy) {
    // Dragging turns popup mode off, so losing focus no longer hides the window.
    setShownAsPopup(false);
    final Stage stage = getStage();
    stage.setX(stage.getX() + dx);
    stage.setY(stage.getY() + dy);
  }

  public RunnableFuture<Void> refreshPage() {
    // Runs the current page's refresh on the FX thread and needs a current page; the returned
    // future lets callers wait for it.
    return start(new FutureTask<Void>(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        getCurrentPage().refresh();
        return null;
      }
    }), true);
  }

  private boolean waitUntilRunningProfileFinishedExport(final Profile profile, final int timeoutSeconds)
      throws InterruptedException, ExecutionException {
    // Waits only for a RUNNING profile that cannot upload yet, polling every 500 ms in the
    // background; on timeout or failure the poll is cancelled with an interrupt and false comes
    // back. Example: 7 seconds allow about 14 polls.
    if (Profile.State.RUNNING.equals(profile.getState()) && !getProfileManagement().canUpload(profile)) {
      final FutureTask<Void> poll = new FutureTask<Void>(new Callable<Void>() {
        @Override
        public Void call() throws Exception {
          while (!getProfileManagement().canUpload(profile)) {
            Thread.sleep(500);
          }
          return null;
        }
      });
      try {
        start(poll).get(timeoutSeconds, TimeUnit.SECONDS);
      } catch (final Exception e) {
        poll.cancel(true);
        return false;
      }
    }
    return true;
  }

  public void syncProfileContent(final Profile profile) {
    // Content is taken from the exported setup file when that file changed or the profile has no
    // content description yet; failures are only logged.
    final boolean exportedSetupFileChanged = profile.checkExportedSetupFile();
    try {
      if (exportedSetupFileChanged || Commons.isEmpty(profile.getContentDescription())) {
        profile.synchronizeContentWithSetupFile(profile.getExportedSetupFile());
      }
    } catch (final Exception e) {
      LogManager.get().log(Level.SEVERE, "Failed to synchronize profile content with exported setup file.", e);
    }
  }

  public Future<Void> upload(final Profile profile, final boolean showUploadConfirmationPage) {
    // This overload opens the uploaded profile's web page afterwards.
    return upload(profile, showUploadConfirmationPage, true);
  }

  /**
   * showInBrowser opens the uploaded profile's web page afterwards.
   */
  public Future<Void> upload(final Profile profile, final boolean showUploadConfirmationPage, final boolean showInBrowser) {
    // wasOnline is read before uploading, so the first upload of a profile can be told apart from
    // an update of one already online.
    final boolean wasOnline = profile.isOnline();
    return start(new Task<Void>() {
      @Override
      protected Void call() throws Exception {
        // A profile that cannot upload and is not running is launched after a one-second pause so
        // its setup file gets exported, and this task is cancelled.
        if (!getProfileManagement().canUpload(profile) && (profile.getState() != Profile.State.RUNNING)) {
          showMessage(de.ixveza.eclipse.launcher.utils.MessageType.INFO,
              Messages.getString("Launcher.EclipseMustBeStartedToCreateSetupFile"));//$NON-NLS-1$
          start(new Task<Void>() {

            @Override
            protected Void call() throws Exception {
              Thread.sleep(1000);
              launch(profile);
              return null;
            }

          });

          this.cancel();
        } else {
          // With the confirmation page the upload is left to CreateEditInstallPage in UPLOAD mode
          // and this task is cancelled, so succeeded does not run.
          if (showUploadConfirmationPage) {
            start(new Task<Future<? extends Page<?>>>() {
              @Override
              protected Future<? extends Page<?>> call() throws Exception {
                final CreateEditInstallPage createEditInstallPage = getPage(CreateEditInstallPage.class);
                createEditInstallPage.setSelectedProfile(profile);
                createEditInstallPage.setCurrentMode(CreateEditInstallPage.Mode.UPLOAD);
                return createEditInstallPage.activate();
              }
            }, true);
            this.cancel();
          } else {
            boolean succeeded = false;
            try {
              class ExportUploadTask extends Task<Boolean> {

                @Override
                protected Boolean call() throws Exception {
                  try {
                    // Waits up to 7 seconds for the running profile's export, while the outer get
                    // allows 15 seconds for the whole export and upload.
                    if (!waitUntilRunningProfileFinishedExport(profile, 7)) {
                      showWarning(Messages.getString("Launcher.ExportStillNotFinished"));//$NON-NLS-1$
                      return false;
                    }
                    if (Commons.isEmpty(profile.getContentDescription())) {
                      syncProfileContent(profile);
                    }
                    getProfileManagement().upload(profile);
                    // The public version is what the browser opens, since a private profile is
                    // shared under it.
                    final Profile publicProfile = findOrCreatePublicProfile(profile);
                    if (showInBrowser) {
                      browseToProfile(publicProfile.getId());
                    }
                    return true;
                  } catch (final IOException exception) {
                    showError(Messages.getString("Launcher.ErrorUploadProfileCommunication"), exception); //$NON-NLS-1$
                    return false;
                  }
                }
              }
              // A timeout shows an error; an unsuccessful run cancels the task so the success
              // handling below is skipped.
              succeeded = start(new ExportUploadTask()).get(15, TimeUnit.SECONDS);
            } catch (final TimeoutException exception) {
              showError(Messages.getString("Launcher.TimeoutUploadProfileCommunication"), exception); //$NON-NLS-1$
              succeeded = false;
            }

            if (!succeeded) {
              this.cancel();
            }
          }
        }
        return null;
      }

      @Override
      protected void succeeded() {
        start(new Runnable() {

          @Override
          public void run() {
            try {
              refreshPage().get();
            } catch (final Exception e) {
              showInternalError("error while refreshing page", e);
            }
            // A first upload posts UploadEvent and clicks the profile's share link in the page; an
            // update of an online profile only shows its own success text.
            if (!wasOnline) {
              getEventBus().post(new UploadEvent(profile.getId()));
              showMessage(de.ixveza.eclipse.launcher.utils.MessageType.SUCCESS, Messages.getString("Launcher.SuccessProfileUpload")); //$NON-NLS-1$
              executeScript("$('#" + profile.getId() + " .share a').click();");
            } else {
              showMessage(de.ixveza.eclipse.launcher.utils.MessageType.SUCCESS, Messages.getString("Launcher.SuccessProfileUploadUpdate")); //$NON-NLS-1$
            }
          }
        }, true);
      }
    });
  }

  /**
   * -1 while there is no last error.
   */
  private long lastErrorTime = -1;

  private WebView browser;

  private Timeline resizeTimeline;

  private VBox root;

  private JavascriptBridge javascriptBridge;

  public WebView getBrowser() {
    return browser;
  }

  public File showOpenDialog(final FileChooser fileChooser) {
    // The flag keeps closeIfUnfocused from hiding the window while the dialog has focus; finally
    // clears it even when the dialog throws.
    showingModalDialog = true;
    try {
      return fileChooser.showOpenDialog(getStage());
    } finally {
      showingModalDialog = false;
    }
  }

  public File showOpenDialog(final DirectoryChooser directoryChooser) {
    showingModalDialog = true;
    try {
      return directoryChooser.showDialog(getStage());
    } finally {
      showingModalDialog = false;
    }
  }

  @Override
  public boolean isDebug() {
    return getConfiguration().isDebug();
  }

  @Override
  public boolean isDemo() {
    // Reads a system property; only the exact text true enables demo mode, and an unset property
    // counts as false.
    return "true".equals(System.getProperty("de.ixveza.demo", "false"));
  }

  protected void clearLastError() {
    setLastError(null);
  }

  protected void setLastError(final String lastError) {
    this.lastError = lastError;
    // A null error resets the time to -1; otherwise it is the current time in milliseconds.
    lastErrorTime = lastError == null ? -1 : System.currentTimeMillis();
  }

  public String getLastError() {
    return lastError;
  }

  public long getLastErrorTime() {
    return lastErrorTime;
  }

  public VBox getRoot() {
    return root;
  }

  @Override
  public String getCommunicationProxy() {
    // A proxy enabled and set in the model wins, given as a host and port identity; otherwise the
    // configured proxy string is returned.
    if (model.getProxyContext().isProxyEnabled() && model.getProxyContext().getProxy().isSet()) {
      final Proxy proxy = model.getProxyContext().getProxy();
      return HttpUtils.getIdentity(proxy.getHost(), Integer.valueOf(proxy.getPort()), null);
    }
    return getConfiguration().getProxy();
  }

  @Override
  public String getCommunicationServerAndPort() {
    return getConfiguration().getServer();
  }

  public String getAbsolutePathToApplication() {
    String filterPath = getApplicationFilterPath();
    // Example: server host:8080 with filter path app gives host:8080/app; a null or empty filter
    // path gives host:8080.
    filterPath = filterPath != null && filterPath.length() > 0 ? "/" + filterPath : "";
    return getCommunicationServerAndPort() + filterPath;
  }

  public String getApplicationFilterPath() {
    return getConfiguration().getApplicationFilterPath();
  }

  @Override
  public String getCommunicationProtocol() {
    return getConfiguration().getProtocol();
  }

  /**
   * Called by discovery task to signal that the results are ready.
   */
  public void discoveryFinished() {
    // The installation analysis runs as a separate job after discovery.
    start(getEclipseClientSetup().analyseInstallationsTask());
  }

  public Setup getSetup() {
    return setup;
  }

  @Override
  public void log(final Level level, final String message, final Object... parameters) {
    LogManager.get().log(level, message, parameters);
  }

  public void uninstall() {
    getLauncherSetup().uninstall();
  }

  /**
   * @param url
   *          the URL to open
   * @deprecated use browse
   */
  @Deprecated
  public void openExternalLink(final String url) {
    browse(url);
  }

  public void positionNewStageToTheMiddle(final Stage newStage) {
    // initOwner must come before the new stage is shown, as JavaFX requires; the stage is then
    // centered horizontally on the window and vertically on the browser area.
    newStage.initOwner(stage);
    newStage.setX(stage.getX() + ((stage.getWidth() / 2) - (newStage.getWidth() / 2)));
    newStage.setY(stage.getY() + ((browser.getHeight() / 2) - (newStage.getHeight() / 2)));
  }

  public Profile profileFromHtmlId(final String htmlId) {
    // Tries the id itself first, then the HTML form of each profile's id; null when neither
    // matches.
    final Profile profile = getModel().getProfile(htmlId, false);
    if (profile == null) {
      for (final Profile profileFromList : getModel().getProfiles()) {
        if (IdGenerator.htmlId(profileFromList.getId()).equals(htmlId)) {
          return profileFromList;
        }
      }
      return null;
    }
    return profile;
  }

  @Override
  public String getSessionToken() {
    // Returns null while no model is loaded.
    return getModel() != null ? getModel().getSession().getToken() : null;
  }

  @Override
  public String getSessionEmail() {
    return getModel().getSession().getEmail();
  }

  @Override
  public void storeSessionEmail(final String email) {
    final Session session = getModel().getSession();
    session.setEmail(email);
    saveSession(session);
  }

  @Override
  public void storeSessionPassword(final String password) {
    final Session session = getModel().getSession();
    session.setPassword(password);
    saveSession(session);
  }

  @Override
  public void setExtendedFunctionalityForUser(final boolean extended) {
    getModel().getSession().getAccount().setExtendedFunctionality(extended);
  }

  private void saveSession(final Session session) {
    try {
      // The session is saved with Configuration.getAccountPass(); a backing-store failure is shown
      // as an internal error.
      session.save(Configuration.getAccountPass());
    } catch (final BackingStoreException e) {
      showInternalError("Error saving session data", e);
    }
  }

  @Override
  public String getSessionPassword() {
    return getModel().getSession().getPassword();
  }

  @Override
  public void storeSessionLoggedIn(final boolean loggedIn) {
    // Only a change posts an event: logging in posts LoginEvent, logging out reads the email
    // before clearSession and posts LogoutEvent with it. The session is saved in every case.
    final boolean wasLoggedIn = getModel().getSession().isLoggedIn();
    getModel().getSession().setLoggedIn(loggedIn);
    if (loggedIn && !wasLoggedIn) {
      getEventBus().post(new LoginEvent(getSessionEmail()));
    } else if (wasLoggedIn && !loggedIn) {
      final String email = getSessionEmail();
      getModel().clearSession();
      getEventBus().post(new LogoutEvent(email));
    }
    saveSession(getModel().getSession());
  }

  @Override
  public boolean isSessionLoggedIn() {
    return getModel().getSession().isLoggedIn();
  }

  @Override
  public void storeSessionToken(final String token) {
    final Session session = getModel().getSession();
    session.setToken(token);
    saveSession(session);
  }

  @Override
  public Collection<Profile> getProfiles() {
    return getModel().getProfiles();
  }

  @Override
  public Profile getProfile(final String id, final boolean create) {
    return getModel().getProfile(id, create);
  }

  @Override
  public boolean isUIThread() {
    return Platform.isFxApplicationThread();
  }

  @Override
  public ProxyAuthenticator createProxyAuthenticator() {
    return UIProxyAuthenticator.getInstance(this);
  }

  public void browse(final String url) {
    try {
      // Parsing first means a malformed URL is reported as an internal error together with the
      // URL.
      final URI uri = new URL(url).toURI();

      // mailto links are opened with the desktop mail client
      if (url.startsWith("mailto")) {
        Desktop.getDesktop().mail(uri);
      } else {
        try {
          // If the host services fail on Linux, x-www-browser is started with the URL instead; on
          // other systems the failure is reported.
          getHostServices().showDocument(uri.toString());
        } catch (final Exception e) {
          if (OSUtils.get().IS_OS_LINUX) {
            new java.lang.ProcessBuilder("x-www-browser", url).start();
          } else {
            throw e;
          }
        }
      }

    } catch (final Exception e) {
      showInternalError(Messages.getString("JavascriptBridge.InternalErrorProcessingOpenBrowser"), url, e); //$NON-NLS-1$
    }
  }

  public void browseToProfile(final String id) {
    String path = getCommunicationProtocol() + "://" + getAbsolutePathToApplication() + "/" + id;
    final String tempToken = getCommunication().requestTempToken();
    if (!Commons.isEmpty(tempToken)) {
      path = path + "?tmpToken=" + tempToken;
    }
    browse(path);
  }

  public void openWithSystemExplorer(final File toOpen) {
    try {
      Desktop.getDesktop().open(toOpen);
    } catch (final Exception e) {
      showInternalError(Messages.getString("JavascriptBridge.InternalErrorProcessingOpenWithSystemExplorer"), //$NON-NLS-1$
          toOpen.getAbsolutePath(), e);
    }
  }

  public void confirmInstallation(final Profile profile) {
    confirmInstallation(profile, null);
  }

  public void confirmInstallation(final Profile profile, final String category) {
    // Runs on the FX thread, setting up the page in INSTALL mode with the category before
    // switching to it.
    start(new Task<Void>() {

      @Override
      protected Void call() throws Exception {
        final CreateEditInstallPage createEditInstallPage = getPage(CreateEditInstallPage.class);
        createEditInstallPage.setSelectedProfile(profile);
        createEditInstallPage.setCurrentMode(CreateEditInstallPage.Mode.INSTALL);
        createEditInstallPage.setCategory(category);
        switchPage(createEditInstallPage);
        return null;
      }
    }, true);
  }

  public boolean isShownAsPopup() {
    return shownAsPopup;
  }

  public void setShownAsPopup(final boolean shownAsPopup) {
    // The topmost flag is set by window title through OSUtils, so it follows the stage's current
    // title.
    OSUtils.get().setWindowTopMost(getStage().getTitle(), shownAsPopup);
    this.shownAsPopup = shownAsPopup;
  }

  protected ProcessBuilder.Eclipse createLaunchCommand(final Profile profile, final boolean runSetup) {
    final LocalEclipseInstallation localEclipseInstallation = profile.getLocalEclipseInstallation();
    final File executable = localEclipseInstallation == null ? null : localEclipseInstallation.getExecutable();
    // The process is named after the profile id and given -profileid with it; a profile without a
    // local installation leaves the executable null.
    final ProcessBuilder.Eclipse cmd = new ProcessBuilder.Eclipse().name("eclipse " + profile.getId()).command(
        executable).args("-profileid", profile.getId());

    // runSetup cleans and sets the setup properties before Setup adds its own launch settings and
    // URLs.
    if (runSetup) {
      cmd.clean();
      cmd.vmProperty("oomph.setup", true).vmProperty("oomph.setup.skip", false);
      cmd.vmProperty("oomph.setup.confirm.skip", true); // $NON-NLS-1$
      cmd.vmProperty("oomph.setup.offline.startup", false); // $NON-NLS-1$
      cmd.vmProperty("oomph.setup.mirrors.startup", true); // $NON-NLS-1$
    }

    getSetup().configureLaunchCommand(cmd, runSetup);

    getSetup().configureOomphUrls(cmd);

    if (profile.getWorkspaceLocation() != null) {
      cmd.data(profile.getWorkspaceLocation());
    }
    if (getConfiguration().isDebugLaunchedProfile()) {
      // add start parameter to debug VM
      cmd.debugVm(8123);
    }
    return cmd;
  }

  public List<Messages> getErrorQueue() {
    return null;
  }

  public Profile addOnlineProfile(final String profileId) throws IOException {
    // Reads the profile from the server and returns the private profile forkOnlineProfile chooses
    // for it.
    final Profile profile = getCommunication().readProfile(profileId);
    return forkOnlineProfile(profile);
  }

  public Profile forkOnlineProfile(final Profile profile) throws IOException {
    // Owned public profile: a private, undeleted, uninstalled owned upstream is reused, else it is
    // forked. Owned private: itself. Foreign private: an error unless debugging, where it is made
    // public and forked. Foreign public: forked.
    final Profile privateProfile;
    if (profile.isOwned()) {
      if (!profile.isPrivate()) {
        // already forked? => reuse the private upstream
        final Profile upstream = profile.getUpstream();
        if ((upstream != null) && upstream.isOwned() && upstream.isPrivate() && !upstream.isDeleted()
            && !upstream.isInstalled()) {
          privateProfile = upstream;
        } else {
          privateProfile = forkProfile(profile);
        }
      } else {
        privateProfile = profile;
      }
    } else {
      if (profile.isPrivate()) {
        final RuntimeException e = new IllegalStateException(
            "We should not be able to read a private foreign profile.");
        if (!isDebug()) {
          throw e;
        }
        log(Level.WARNING, e.getMessage(), e);
        profile.setPrivate(false);
      }
      privateProfile = forkProfile(profile);
    }
    // The chosen profile is moved to the top and the page refreshed on the FX thread; the method
    // returns without waiting for that.
    start(new FutureTask<Void>(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        getModel().move(privateProfile, 0);
        refreshPage();
        return null;
      }
    }), true);

    return privateProfile;
  }

  public Profile findOrCreatePublicProfile(final Profile profile) throws IOException {
    // A private profile is shared under its public version, forked if missing and uploaded when
    // logged in, and returned only if online afterwards. A profile that is not online yields null
    // after an internal error.
    if (!profile.isOnline()) {
      showInternalError("Only online profiles can be shared.", new IllegalStateException());
      return null;
    }
    if (profile.isPrivate()) {
      Profile publicVersion = profile.getPublicVersion();
      if (publicVersion == null) {
        publicVersion = forkProfile(profile);
      }
      uploadIfPossible(publicVersion);
      if (publicVersion.isOnline()) {
        return publicVersion;
      } else {
        showError(Messages.getString("Launcher.UploadNewUpstreamFirst"));
        return null;
      }
    } else {
      return profile;
    }
  }

  /**
   * The public version a profile is shared under, see findOrCreatePublicProfile.
   */
  public Profile findPublicProfile(final Profile profile) throws IOException {
    return findOrCreatePublicProfile(profile);
  }

  /**
   * A private, owned copy made only here: a public profile (e.g. a package) becomes its upstream
   * as in forkProfile; a private one may have only its public version downstream, so its copy
   * keeps the private profile's upstream instead.
   */
  public Profile createLocalFork(final Profile profile) throws IOException {
    final Profile fork;
    if (profile.isPrivate()) {
      fork = profile.createCopy();
      fork.setPrivate(true);
      getModel().move(fork, 0);
    } else {
      fork = forkProfile(profile);
    }
    // LocalForkEvent carries both ids, so subscribers can tell the fork from its source.
    final LocalForkEvent event = new LocalForkEvent();
    event.setForkedFromId(profile.getId());
    event.setForkId(fork.getId());
    getEventBus().post(event);
    refreshPage();
    return fork;
  }

  /**
   * Starts the profile's Eclipse so that it exports its setup file.
   */
  public Future<Process> launchForExport(final Profile profile) {
    return launch(profile);
  }

  /**
   * Asks for the target file (FX thread), then exports the profile's latest setup there in the
   * background; null when the dialog is cancelled.
   */
  public Task<Void> createExportProfileTask(final Profile profile) {
    final File exportFile;
    // The save dialog runs here, on the FX thread, with the modal flag set; only the export itself
    // goes to the background.
    showingModalDialog = true;
    try {
      exportFile = new FileChooser().showSaveDialog(getStage());
    } finally {
      showingModalDialog = false;
    }
    if (exportFile == null) {
      return null;
    }
    return start(new Task<Void>() {
      @Override
      protected Void call() throws Exception {
        final File setupFile = getProfileManagement().getLatestSetupFileForProfile(profile);
        getProfileManagement().exportProfile(profile, setupFile, exportFile);
        return null;
      }
    });
  }

  /**
   * The manual check: an available update is downloaded and the updater takes over, showing the
   * window again afterwards. The result tells whether the updater was started.
   */
  public Future<Boolean> checkForUpdateNow() {
    return start(new Task<Boolean>() {
      // Download and update run in the background; the result is true when the updater was
      // started.
      @Override
      protected Boolean call() throws Exception {
        updateTaskManager.downloadNowIfAvailable();
        return updateTaskManager.performAutoUpdate(true);
      }
    });
  }

  /**
   * Forgets which notifications were shown, so each can show again.
   */
  public void resetAllNotifications() {
    getModel().getNotificationContext().getFiredNotifications().clear();
  }

  /**
   * While the account is disabled, shows that message with the delete date unless it is still
   * open.
   */
  public synchronized Message showAccountDisabledMessageIfNeeded() {
    // Needs a loaded model; the message is reused while still open, so repeated calls show it
    // once.
    final Account account = getModel().getSession().getAccount();
    if ((account.getDisabledDate() != null)
        && ((accountDisabledMessage == null) || (accountDisabledMessage.getState() == Message.State.CLOSED))) {
      accountDisabledMessage = showMessage(de.ixveza.eclipse.launcher.utils.MessageType.ACCOUNT_DISABLED,
          "Launcher.AccountDisabled", account.getDeleteDate());
    }
    return accountDisabledMessage;
  }

  /**
   * Makes the tab with this id the model's only active tab; StartPage shows it.
   */
  public void switchTabs(final int tabId) {
    getModel().getTabById(tabId).activate();
  }

  public void waitingCursor() {
    setCursor(Cursor.WAIT);
  }

  public void defaultCursor() {
    setCursor(Cursor.DEFAULT);
  }

  private void setCursor(final Cursor cursor) {
    // Cursor changes are queued onto the FX thread, so callers may be on any thread.
    start(new Runnable() {
      @Override
      public void run() {
        getStage().getScene().setCursor(cursor);
      }
    }, true);
  }

  public Future<Void> publish(final Profile profile) throws IOException {
    // The private profile's content goes to its public version, which is then uploaded in the
    // background without the confirmation page; the task waits for that upload before marking the
    // public version updated.
    final Profile publicVersion = profile.getPublicVersion();
    profile.copyTo(publicVersion);
    profile.published();
    return start(new Task<Void>() {
      @Override
      protected Void call() throws Exception {
        upload(publicVersion, false).get();
        publicVersion.updated();
        return null;
      }
    });
  }

  @Override
  public File getRoamingDataDirectory() {
    return getConfiguration().getRoamingDataDirectory();
  }

  @Override
  public File getLocalDataDirectory() {
    return getConfiguration().getLocalDataDirectory();
  }

  public File getEclipseBase() {
    final File eclipseBase;
    // The configured default is stored in the model on first use, so later calls keep the same
    // path.
    String eclipseBasePath = getModel().getEclipseBase();
    if (eclipseBasePath != null) {
      eclipseBase = new File(eclipseBasePath);
    } else {
      eclipseBase = getConfiguration().getEclipseBase();
      eclipseBasePath = eclipseBase.getAbsolutePath();
      getModel().setEclipseBase(eclipseBasePath);
    }
    return eclipseBase;
  }

  public File getWorkspaceBase() {
    final File workspaceBase;
    // The configured default is returned without being stored in the model.
    String workspaceBasePath = getModel().getWorkspaceBase();
    if (workspaceBasePath != null) {
      workspaceBase = new File(workspaceBasePath);
    } else {
      workspaceBase = getConfiguration().getWorkspaceBase();
      workspaceBasePath = workspaceBase.getAbsolutePath();
    }
    return workspaceBase;
  }

  public String getProfileLink(Profile profile) {
    if (profile.isPrivate()) {
      profile = profile.getPublicVersion();
      if (profile == null) {
        // must be public - SHOULD not happen!
        throw new IllegalStateException("Cannot determine link for non-published profile.");
      }
    }
    return "http://" + getAbsolutePathToApplication() + "/" + profile.getId();
  }

  public Future<Void> delete(final Profile profile, final boolean doDeleteOnline) {
    // Only-local deletion applies to an online profile with doDeleteOnline false: it becomes
    // NOT_INSTALLED and null is returned. Otherwise the profile is flagged deleted and the server
    // delete runs in the background, with errors shown.
    final boolean doOnlyDeleteLocally = !doDeleteOnline && profile.isOnline();

    if (doOnlyDeleteLocally) {
      profile.setState(Profile.State.NOT_INSTALLED);
    } else {
      profile.setDeleted(true);
    }

    refreshPage();
    if (!doOnlyDeleteLocally) {
      return start(new FutureTask<Void>(new Runnable() {
        @Override
        public void run() {
          try {
            getCommunication().delete(profile);
          } catch (final IOException e) {
            showError(Messages.getString("Launcher.ErrorDeleteProfileCommunication"), e); //$NON-NLS-1$
          }
        }
      }, null));
    } else {
      return null;
    }
  }

  public EclipseClientSetup getEclipseClientSetup() {
    return eclipseClientSetup;
  }

  protected void setEclipseClientSetup(final EclipseClientSetup eclipseClientSetup) {
    this.eclipseClientSetup = eclipseClientSetup;
  }

  public LauncherSetup getLauncherSetup() {
    return launcherSetup;
  }

  private void setLauncherSetup(final LauncherSetup launcherSetup) {
    this.launcherSetup = launcherSetup;
  }

  public synchronized ProfileManagement getProfileManagement() {
    if (profileManagement == null) {
      initBehavior();
    }
    return profileManagement;
  }

  private void setProfileManagement(final ProfileManagement profileManagement) {
    this.profileManagement = profileManagement;
  }

  public void clearValidationMessages() {
    // The concurrent deque's iterator tolerates closeMessage removing entries during the loop.
    for (final Message m : messages) {
      if (m.getType().equals(de.ixveza.eclipse.launcher.utils.MessageType.VALIDATION_ERROR)) {
        closeMessage(m);
      }
    }
  }

  /**
   * Removes the message and marks it CLOSED. If it was the one displayed, the next head is
   * displayed; when none is left the pane is hidden and the returned future waits for that script
   * and the actions it started. Closing a message that was not displayed returns null.
   */
  FutureTask<Message> closeMessage(final Message message) {
    Message firstMessage = messages.peek();
    messages.remove(message);
    message.setState(Message.State.CLOSED);
    if (firstMessage == message) {
      firstMessage = messages.peek();
      if (firstMessage == null) {
        final Task<Collection<Future<?>>> uiTask = start(new Task<Collection<Future<?>>>() {
          @Override
          public Collection<Future<?>> call() {
            try {
              final Collection<Future<?>> futures = new LinkedList<>();
              executeScript("hideMessagePane();", futures);
              return futures;
            } catch (final Exception e) {
              showMessage(de.ixveza.eclipse.launcher.utils.MessageType.INTERNAL_ERROR,
                  Messages.getString("Launcher.InternalErrorGeneralMessageWithDetails"), e);
              throw e;
            }
          }
        }, true);
        return start(new FutureTask<Message>(new Callable<Message>() {

          @Override
          public Message call() throws Exception {
            final Collection<Future<?>> collection = uiTask.get();
            for (final Future<?> future : collection) {
              future.get();
            }
            return null;
          }
        }));
      } else {
        return firstMessage.display();
      }
    }
    return null;
  }

  protected void setSetup(final Setup setup) {
    this.setup = setup;
  }

  /**
   * The account whose profiles, e.g. packages, updateDefaultProfiles reads as the defaults.
   */
  public static String DEFAULT_PROFILES_MAIL = "profiles@vendor.example";

  public void updateDefaultProfiles() throws IOException {
    log(Level.INFO, "Start reading default profiles, e.g. packages");
    getCommunication().readProfiles(DEFAULT_PROFILES_MAIL);
  }

  public boolean isVisible() {
    return getStage() != null && getStage().isShowing();
  }

  private void triggerJSInit() {
    // In debug mode a debugging script may be appended and the body gets a debug class, otherwise
    // no-debug, plus stage in stage mode, before the page's init event is triggered.
    try {
      if (getConfiguration().isDebug()) {
        if (getConfiguration().isFirebugEnalbed()) {
          executeScript("$('body').append('<script type=\"text/javascript\" src=\"http://getfirebug.com/releases/lite/1.4/firebug-lite-debug.js#startOpened=true,disableWhenFirebugActive=false\"></script>');"); //$NON-NLS-1$
        }
        executeScript("$('body').addClass('debug');"); //$NON-NLS-1$
      } else {
        executeScript("$('body').addClass('no-debug');"); //$NON-NLS-1$
      }
      if (Configuration.isStageMode()) {
        executeScript("$('body').addClass('stage');"); //$NON-NLS-1$
      }
      executeScript("$(window).trigger('init');"); //$NON-NLS-1$
    } catch (final RuntimeException e) {
      showInternalError(Messages.getString("Launcher.InternalErrorJavascript"), e.getMessage(), e); //$NON-NLS-1$
    }
  }

  private void internalLoginSucceeded(final String email) {
    // The start page when there are profiles to show, the empty start page otherwise, followed by
    // a login success message.
    if (ProfileUtils.hasProfilesToShow(Launcher.this)) {
      getPage(StartPage.class).activate();
    } else {
      getPage(StartPageEmpty.class).activate();
    }
    showMessage(de.ixveza.eclipse.launcher.utils.MessageType.SUCCESS, Messages.getString("LoginPage.MessageLoginSuccessful"), email); //$NON-NLS-1$
  }

  /**
   * A login run in the background. login() returns the email of the account now logged in; the
   * launcher then opens its start page and the handler, if any, hears loginSuccess. A failure goes to
   * loginFailed, cancels the task and the handler hears loginFailure.
   */
  public abstract static class LoginTask extends Task<String> {

    private final Launcher launcher;

    private final LoginResultHandler loginResultHandler;

    public LoginTask(Launcher launcher, LoginResultHandler loginResultHandler) {
      this.launcher = launcher;
      this.loginResultHandler = loginResultHandler;
    }

    protected abstract String login() throws Exception;

    protected abstract void loginFailed(Exception exception) throws Exception;

    @Override
    protected String call() throws Exception {
      try {
        // cancel() after loginFailed makes JavaFX call cancelled instead of succeeded, so the
        // handler hears loginFailure.
        return login();
      } catch (Exception e) {
        loginFailed(e);
        cancel();
        return null;
      }
    }

    @Override
    protected void succeeded() {
      launcher.internalLoginSucceeded(getValue());
      if (loginResultHandler != null) {
        loginResultHandler.loginSuccess();
      }
    }

    @Override
    protected void cancelled() {
      if (loginResultHandler != null) {
        loginResultHandler.loginFailure();
      }
    }
  }

  public void runDeleteNanoHttpFilesTask() {
    // Queued as a background job, so the caller does not wait for the file deletion.
    start(new Runnable() {
      @Override
      public void run() {
        log(Level.INFO, "Delete NanoHTTP Files from temp directory");
        IOUtils.get().deleteNanoHttpFiles();
      }
    }, false);
  }

  /**
   * Asks the server now, so it blocks: call it off the FX thread.
   */
  public boolean isOnline() {
    // The online flag is updated first, posting an event when it changes.
    setOnline(getCommunication().canCommunicate());
    return online;
  }

  /**
   * A change is posted as LauncherOnlineEvent.
   */
  @Override
  public void setOnline(final boolean online) {
    if (this.online != online) {
      this.online = online;
      getEventBus().post(new LauncherOnlineEvent(online));
    }
  }

  /**
   * Whether the last check (CheckExecutableDownloadFilteredTask) found the download of the
   * Eclipse executable blocked or mangled by the network.
   */
  public boolean isFilteringExecutableDownloads() {
    // null, meaning not yet decided, reads as false.
    return Boolean.TRUE.equals(filteringExecutableDownloads);
  }

  /**
   * Records that check's result (null: undecided); prompt tells the user when filtering has just
   * appeared.
   */
  public void setFilteringExecutableDownloads(final Boolean filtering, final boolean prompt) {
    filteringExecutableDownloads = filtering;
    // prompt shows the offline warning again, replacing an earlier one.
    if (prompt) {
      showCurrentOfflineMessage();
    }
  }

  /**
   * Replaces the offline warning shown before, so only one stays open.
   */
  public synchronized void showCurrentOfflineMessage() {
    if (currentOfflineMessage != null) {
      currentOfflineMessage.close();
    }
    currentOfflineMessage = showWarning("Launcher.MessageOffline");
  }

  public boolean isProfileCurrentlyInstalling(final Profile profile) {
    // True only while doInstall is inside setup.install for this profile.
    return installingProfiles.contains(profile);
  }

  public void ping() {
    // A new PingTask is started when there is none, or the current one is cancelled, done or not
    // running.
    if ((pingTask == null) || pingTask.isCancelled() || pingTask.isDone() || !pingTask.isRunning()) {
      pingTask = new PingTask(this);
      start(pingTask);
    }
  }
}
