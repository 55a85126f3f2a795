/*
 * Drives Eclipse Oomph setup wizards without a user when the "noninteractive" debug option is on.
 * It feeds p2 trust, license and credential answers from debug options into a SetupTaskPerformer,
 * then pushes a wizard through its pages with finish attempts. A DialogCloser UI job then polls
 * every 200 to 1000 ms, closing modal popups and finishing, cancelling or closing the dialog.
 * Static helpers find shells, windows and wizards by translating each shell and testing it with a
 * Matcher, running on the SWT UI thread through syncExec when called from elsewhere. Further
 * helpers wait for Oomph's startup handling to end and shut the workbench down, with a forced VM
 * exit as a backstop.
 */
package de.ixveza.eclipse.launcher.oomph.util;

import java.lang.reflect.Method;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.p2.core.UIServices;
import org.eclipse.equinox.p2.metadata.ILicense;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.oomph.setup.internal.core.SetupTaskPerformer;
import org.eclipse.oomph.setup.ui.SetupPropertyTester;
import org.eclipse.oomph.setup.ui.SetupUIPlugin;
import org.eclipse.oomph.setup.ui.wizards.ProgressPage;
import org.eclipse.oomph.setup.ui.wizards.SetupWizard;
import org.eclipse.oomph.ui.UIUtil;
import org.eclipse.oomph.util.Confirmer;
import org.eclipse.oomph.util.PropertiesUtil;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.progress.UIJob;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Instances hold the debug and log helpers of one bundle; the startup flag is static and shared by
 * all instances.
 */
public class NonInteractive {

  /**
   * Set once startup waiting has ended or been skipped; never reset, so later callers of
   * waitForStartupPerformed return at once.
   */
  private static AtomicBoolean startupPerformed = new AtomicBoolean(false);

  private DebugHelper debug;

  private LogHelper log;

  /**
   * Read by DialogCloser.close: when true and both Finish and Cancel are enabled, the wizard is
   * ended with performCancel instead of performFinish.
   */
  private boolean cancelToFinish = true;

  public NonInteractive(String symbolicName) {
    this(DebugHelper.get(symbolicName), new LogHelper(symbolicName));
  }

  public NonInteractive(Bundle bundle) {
    this(DebugHelper.get(bundle.getSymbolicName()),
        new LogHelper(bundle.getSymbolicName()));
  }

  private NonInteractive(DebugHelper debug, LogHelper log) {
    this.debug = debug;
    this.log = log;
  }

  public DebugHelper getDebugHelper() {
    return debug;
  }

  public LogHelper getLog() {
    return log;
  }

  /**
   * Every public automation entry point returns early unless this debug option is set, so in
   * interactive mode they do nothing.
   */
  public boolean isNonInteractive() {
    return debug.isDebug("noninteractive");
  }

  /**
   * The condition parses as (performer present with no unresolved variables) or interactive mode.
   * So in noninteractive mode a null performer also yields the error status, not only unresolved
   * variables.
   */
  public IStatus checkUnresolvedVariables(SetupTaskPerformer performer) {
    if (performer != null && performer.getUnresolvedVariables().isEmpty()
        || !isNonInteractive()) {
      return Status.OK_STATUS;
    }

    log.error("Wizard {0} has unresolved variables", debug.getPluginId());
    return log.newError("Unable to continue with unresolved variables in noninteractive mode");
  }

  /**
   * Installs confirmers keyed by class on the performer. Once checkUnresolvedVariables has passed
   * in noninteractive mode the performer is known to be non-null, so the put calls below cannot
   * meet a null performer.
   */
  public IStatus configure(SetupTaskPerformer performer) {
    if (!isNonInteractive()) {
      return Status.OK_STATUS;
    }

    IStatus status = checkUnresolvedVariables(performer);
    if (!status.isOK()) {
      return status;
    }

    // Each trust and license option defaults to true when absent, so an unconfigured run trusts
    // unsigned and untrusted content and accepts licenses; an explicit "false" turns the answer
    // into a decline.
    boolean trustUnsigned = parseBoolean(
        debug.getDebugOption("noninteractive", "trust/unsigned"), true);

    boolean trustUntrusted = parseBoolean(
        debug.getDebugOption("noninteractive", "trust/untrusted"), true);

    // The p2 UIServices answer credential and certificate prompts, while the Certificate confirmer
    // reuses the unsigned-content flag.
    performer.put(UIServices.class,
        createP2UiServices(trustUnsigned, trustUntrusted));

    performer.put(Certificate.class, createConfirmer(trustUnsigned));

    boolean acceptLicenses = parseBoolean(
        debug.getDebugOption("noninteractive", "licenses/accept"), true);

    performer.put(ILicense.class, createConfirmer(acceptLicenses));

    return Status.OK_STATUS;
  }

  /**
   * Only a missing option falls back to the default; any present text goes through
   * Boolean.parseBoolean, so "yes" or "TRUE " both give false.
   */
  private static boolean parseBoolean(String debugOption, boolean defaultValue) {
    return debugOption == null ? defaultValue : Boolean.parseBoolean(
        debugOption);
  }

  private UIServices createP2UiServices(boolean trustUnsigned,
      boolean trustUntrusted) {
    return new NonInteractiveUIServices(trustUntrusted, trustUnsigned);
  }

  /**
   * Maps a flag to one of the two shared Oomph confirmers rather than creating new ones.
   */
  private static Confirmer createConfirmer(boolean result) {
    return result ? Confirmer.ACCEPT : Confirmer.DECLINE;
  }

  /**
   * Sets the progress page to dismiss itself, wires performer configuration, and then starts the
   * automatic closing; wizardId only labels trace output.
   */
  public void configure(IWizard wizard, String wizardId) {
    if (!isNonInteractive()) {
      return;
    }

    if (wizardId == null) {
      wizardId = wizard.getClass().getName();
    }

    // The settings section is named after ProgressPage's simple class name and created when
    // missing, so the flags below are written on the first run too.
    IDialogSettings wizardSection = wizard.getDialogSettings();
    String progressSectionName = ProgressPage.class.getSimpleName();
    IDialogSettings progressSection = wizardSection
        .getSection(progressSectionName);

    if (progressSection == null) {
      progressSection = wizardSection.addNewSection(progressSectionName);
    }

    // Unlike the trust options, an absent "client/launch" option gives false, because
    // Boolean.parseBoolean(null) is false.
    boolean launch = Boolean
        .parseBoolean(debug.getDebugOption("client", "launch"));

    progressSection.put("dismissAutomatically", true);
    progressSection.put("launchAutomatically", launch);

    // The performer may not exist yet when the wizard opens, so a page listener retries on each
    // page change and removes itself after the first successful configuration. The cast assumes
    // the container is a WizardDialog.
    if (wizard instanceof SetupWizard) {
      final SetupWizard setupWizard = (SetupWizard) wizard;

      SetupTaskPerformer performer = setupWizard.getPerformer();
      if (performer != null) {
        configure(performer);
      }

      ((WizardDialog) setupWizard.getContainer())
          .addPageChangedListener(new IPageChangedListener() {

            @Override
            public void pageChanged(PageChangedEvent event) {
              SetupTaskPerformer performer = setupWizard.getPerformer();
              if (performer != null) {
                configure(performer);
                ((WizardDialog) setupWizard.getContainer())
                    .removePageChangedListener(this);
              }
            }
          });
    }

    // Runs for every wizard type, not only SetupWizard.
    closeAutomatically(wizard, wizardId);
  }

  /**
   * The start time is taken here once so that the retries in hookCloseAutomatically share one 2000
   * ms deadline.
   */
  public void closeAutomatically(final IWizard wizard, String wizardId) {
    if (!isNonInteractive()) {
      return;
    }

    if (wizardId == null) {
      wizardId = wizard.getClass().getName();
    }

    long begin = System.currentTimeMillis();
    hookCloseAutomatically(wizard, wizardId, begin);
  }

  /**
   * Waits for the dialog to exist with a live shell by re-posting itself with asyncExec; more than
   * 2000 ms after begin it gives up. Once the shell is there it tries an immediate finish and
   * schedules the DialogCloser one second later.
   */
  private void hookCloseAutomatically(final IWizard wizard,
      final String wizardId, final long begin) {

    final WizardDialog wizardDialog = (WizardDialog) wizard.getContainer();

    // Passes when the shell is already disposed (handled just below) or has a display; otherwise
    // the dialog is treated as not yet opened.
    if (wizardDialog != null && wizardDialog.getShell() != null
        && (wizardDialog.getShell().isDisposed()
            || wizardDialog.getShell().getDisplay() != null)) {

      if (wizardDialog.getShell().isDisposed()) {
        trace("Wizard dialog shell has been disposed");
        return;
      }

      // The finish attempt runs synchronously on the dialog's display, so it completes before the
      // closer job is scheduled.
      runInUI(wizardDialog, new ResultRunnable<Void>() {

        @Override
        protected Void calculate() {
          finish(wizardDialog);
          return null;
        }
      });

      Job closeJob = new DialogCloser(
          wizardDialog.getShell().getDisplay(),
          "Dialog Closer", wizard, wizardId);

      closeJob.schedule(1000);
    } else {
      // Example: first call at begin=0; each asyncExec round re-enters with the same begin, and
      // the first round that observes more than 2000 ms elapsed stops retrying.
      if (System.currentTimeMillis() - begin > 2000) {
        trace("Giving up on wizard dialog to be opened");
        return;
      }

      UIUtil.asyncExec(new Runnable() {
        @Override
        public void run() {
          hookCloseAutomatically(wizard, wizardId, begin);
        }
      });
    }
  }

  void trace(String message, Object... params) {
    trace(log, message, params);
  }

  /**
   * A Throwable is built only to capture the call site; it is cut to its first five frames and
   * appended after the caller's params as the last argument to log.info.
   */
  static void trace(LogHelper log, String message, Object... params) {
    Throwable trace = new Throwable();
    trace.fillInStackTrace();
    StackTraceElement[] stackTrace = trace.getStackTrace();
    if (stackTrace.length > 5) {
      StackTraceElement[] newStackTrace = new StackTraceElement[5];
      System.arraycopy(stackTrace, 0, newStackTrace, 0, 5);
      trace.setStackTrace(newStackTrace);
    }

    // The copy keeps the caller's params at their positions, so placeholders {0}, {1}... in the
    // message still refer to them.
    Object[] allParams = new Object[params.length + 1];
    System.arraycopy(params, 0, allParams, 0, params.length);
    allParams[params.length] = trace;
    log.info(message, allParams);
  }

  /**
   * Returns whether any shell matched; each close produces an info status, or an error when the
   * close runnable could not run, and the collected statuses are logged together.
   */
  static boolean closeShells(LogHelper log, Display display,
      Matcher<? super Shell> closeMatcher) {

    // Flattens every shell, including nested child shells, depth-first in parent-before-child
    // order, before any is closed, so closing a parent while iterating does not change the list
    // being walked.
    List<Shell> shells = new ArrayList<Shell>();
    for (Shell shell : display.getShells()) {
      collectShells(shell, shells);
    }

    boolean closedPopups = false;

    MultiStatus status = log.newMultiStatus("Closed some popups automatically");

    for (Shell shell : shells) {
      // A child can already be disposed by the time it is reached because closing its parent
      // disposed it, hence the re-check.
      if (!shell.isDisposed() && closeMatcher.matches(shell)) {
        closedPopups = true;

        IStatus closeStatus = closeShell(log, shell);
        // A null status means ShellCloser never ran, which happens when runInShell hit a disposed
        // widget and returned false.
        if (closeStatus == null) {
          closeStatus = log.newError("Failed to close a popup shell");
        }

        status.add(closeStatus);
      }
    }

    if (closedPopups || status.getSeverity() == IStatus.ERROR) {
      log.log(status);
    }

    return closedPopups;
  }

  /**
   * Recursive walk; depth equals the nesting of child shells.
   */
  private static void collectShells(Shell shell, List<Shell> shells) {
    shells.add(shell);
    for (Shell subShell : shell.getShells()) {
      collectShells(subShell, shells);
    }
  }

  /**
   * The one-element array lets the runnable hand its status back; syncExec or direct execution
   * finishes before status[0] is read.
   */
  private static IStatus closeShell(final LogHelper log, final Shell shell) {
    final IStatus[] status = new IStatus[1];

    runInShell(shell, new ShellCloser(status, log, shell));
    return status[0];
  }

  /**
   * A button that cannot be found counts as disabled. The cast requires the container to be a
   * JFace Dialog.
   */
  private static boolean getButtonState(IWizardContainer container,
      int buttonID) {
    Button button = getButton((Dialog) container, buttonID);
    if (button != null && button.isEnabled()) {
      return true;
    }

    return false;
  }

  /**
   * Dialog.getButton is protected, so it is reached through reflection; any failure is logged at
   * debug level and yields null.
   */
  private static Button getButton(Dialog container, int buttonID) {
    try {
      Method method = Dialog.class.getDeclaredMethod("getButton", int.class);
      method.setAccessible(true);
      return (Button) method.invoke(container, buttonID);

    } catch (Throwable ex) {
      LogHelper.create(NonInteractive.class).log().debug(
          "Failed to get button with id {0}", buttonID, ex);
      return null;
    }
  }

  /**
   * A page counts as the progress page when it is the wizard's last page or its class name
   * contains "ProgressPage". The pages array must not be empty, since its last element is read.
   */
  private static boolean isProgressPage(IWizardPage currentPage,
      final IWizardPage[] pages) {
    return currentPage == pages[pages.length - 1]
        || currentPage != null && currentPage.getClass().getName()
            .contains("ProgressPage");
  }

  /**
   * Returns true only when showPage really changed the current page; a rejected flip leaves the
   * same page current and returns false, which ends the loop in finish.
   */
  private boolean flipToNextPage(IWizardContainer wizardContainer) {
    IWizardPage currentPage = wizardContainer.getCurrentPage();
    if (currentPage != null && currentPage.canFlipToNextPage()) {
      IWizardPage nextPage = currentPage.getNextPage();
      trace("Wizard flipping to page {0} from {1}", nextPage, currentPage);

      wizardContainer.showPage(nextPage);

      if (wizardContainer.getCurrentPage() == currentPage) {
        return false;
      }

      return true;
    }

    trace("Wizard cannot flip to next page from {0}", currentPage);
    return false;
  }

  /**
   * Alternates finish attempts and page flips. Example: with three pages where only page three can
   * finish, it flips 1 to 2 to 3, then performFinish succeeds and true is returned; if
   * performFinish fails there, the next flip fails and false is returned.
   */
  private boolean finish(IWizardContainer wizardContainer) {
    trace("Trying to finish wizard " + wizardContainer);
    IWizardPage currentPage = wizardContainer.getCurrentPage();

    IWizard wizard = currentPage.getWizard();
    // Terminates because each round either returns or flips to a different page, and a wizard with
    // no further page makes flipToNextPage return false.
    for (;;) {
      if (wizard.canFinish()) {
        trace("Wizard can finish");

        if (wizard.performFinish()) {
          trace("Wizard performed finish successfully");
          return true;
        }

        trace("Wizard failed to perform finish");
      }

      if (!flipToNextPage(wizardContainer)) {
        break;
      }
    }

    trace("Wizard cannot advance pages further from {0}",
        wizardContainer.getCurrentPage());

    return false;
  }

  /**
   * Polls for a shell whose WizardDialog currently holds a wizard of the given type or a subtype;
   * null after the timeout.
   */
  public static <W extends IWizard> W waitForWizard(Class<W> wizardType,
      long timeout) throws InterruptedException {

    IWizard wizard = waitFor(WizardDialogToWizard.SHELL_TO_WIZARD,
        new TypeMatcher(wizardType), timeout);
    return wizardType.cast(wizard);
  }

  public static <W extends Window> W waitForWindow(Class<W> windowType,
      long timeout) throws InterruptedException {

    return waitFor(new ShellToData<W>(windowType), null, timeout);
  }

  public static Shell waitForShell(Matcher<? super Shell> matcher, long timeout)
      throws InterruptedException {

    return waitFor(IdentityTranslator.<Shell> instance(), matcher, timeout);
  }

  /**
   * Example with timeout 1000: lookups run at about 0, 500 and 1000 ms, and the third one is
   * followed by the deadline check returning null. A timeout of 0 gives exactly one lookup.
   */
  public static <V> V waitFor(
      Translator<Shell, V> shellTransformer,
      Matcher<? super V> matcher, long timeout)
      throws InterruptedException {

    long until = System.currentTimeMillis() + timeout;
    for (;;) {
      V found = findShell(shellTransformer, matcher);
      if (found != null) {
        return found;
      }

      if (System.currentTimeMillis() >= until) {
        return null;
      }

      Thread.sleep(500);
    }
  }

  public static <W extends Window> W findWindow(Class<W> windowType) {
    return findShell(new ShellToData<W>(windowType), null);
  }

  public static <W extends IWizard> W findWizard(Class<W> wizardType) {
    IWizard result = findShell(WizardDialogToWizard.SHELL_TO_WIZARD,
        new TypeMatcher(wizardType));
    return wizardType.cast(result);
  }

  /**
   * SWT shells may only be queried on their UI thread, so calls from other threads re-run this
   * method synchronously there and return its result.
   */
  public static <V> V findShell(
      final Translator<Shell, V> shellTransformer,
      final Matcher<? super V> matcher) {

    // Run in UI if not already inside it
    if (Display.getCurrent() == null) {
      return runInUI(new ResultRunnable<V>() {
        @Override
        protected V calculate() {
          return findShell(shellTransformer, matcher);
        }
      }, null);
    }

    Shell[] shells = Display.getCurrent().getShells();
    return findShell(shellTransformer, matcher, shells);
  }

  public static Shell findShell(Matcher<? super Shell> matcher) {
    return findShell(IdentityTranslator.<Shell> instance(), matcher);
  }

  /**
   * Checks every shell at one level before descending into any children, so a match on a top-level
   * shell wins over a match on a nested one.
   */
  private static <V> V findShell(Translator<Shell, V> shellTransformer,
      Matcher<? super V> matcher, Shell[] shells) {
    for (Shell shell : shells) {
      V value = shellTransformer.translate(shell);
      if (value != null && (matcher == null || matcher.matches(value))) {
        return value;
      }
    }

    // Reassigning shells here does not disturb the loop, because the enhanced for already holds
    // the original array.
    for (Shell shell : shells) {
      shells = shell.getShells();
      if (shells != null && shells.length > 0) {
        V value = findShell(shellTransformer, matcher, shells);
        if (value != null) {
          return value;
        }
      }
    }

    return null;
  }

  /**
   * From a non-UI thread the call is forwarded synchronously to the UI thread and returns
   * afterwards; on the UI thread the shutdown below runs directly.
   */
  public static void closeEclipse(final int exitCode, final boolean force) {
    final LogHelper log = LogHelper.create(NonInteractive.class);

    Display currentDisplay = Display.getCurrent();
    if (currentDisplay == null) {
      trace(log, "Eclipse shutdown requested");

      runInUI(new ResultRunnable<Void>() {

        @Override
        protected Void calculate() {
          closeEclipse(exitCode, force);
          return null;
        }
      }, null);

      return;
    }

    trace(log, "Shutting down Eclipse");

    // Closes open dialogs now, then keeps closing them every second, so that prompts raised during
    // shutdown cannot block the workbench.
    final Matcher<Shell> workbenchShellMatcher = new WorkbenchShellMatcher();
    closeShells(log, currentDisplay, workbenchShellMatcher);

    Job periodicShellCloser = new CloseShellsJob("Close shells",
        currentDisplay, workbenchShellMatcher, log);

    periodicShellCloser.schedule(1000);

    // Backstop: 15 seconds after scheduling, the VM exits with status 1 regardless of exitCode, in
    // case the workbench close does not finish.
    Job forceCloseJob = new Job("Force close") {

      @Override
      protected IStatus run(IProgressMonitor monitor) {

        trace(log, "Force-closing VM");
        System.exit(1);

        return Status.OK_STATUS;
      }
    };

    forceCloseJob.schedule(15000);


    // Workbench.close(int, boolean) is not public, so it is invoked reflectively with the
    // requested exit code and force flag; reflection failures surface as RuntimeException.
    IWorkbench workbench = PlatformUI.getWorkbench();
    try {
      Method close = Workbench.class.getDeclaredMethod("close", int.class,
          boolean.class);
      close.setAccessible(true);
      close.invoke(workbench, exitCode, force);

    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Uses the display of a Window container's shell; for other containers null is passed and
   * runInDisplay falls back to UIUtil's display.
   */
  static <V> V runInUI(IWizardContainer wizardContainer,
      ResultRunnable<V> runnable) {
    Display display = wizardContainer instanceof Window
        ? ((Window) wizardContainer).getShell().getDisplay()
        : null;

    return runInUI(runnable, display);
  }

  /**
   * The runnable stores its own result, so the value is read from it once runInDisplay has
   * returned.
   */
  static <V> V runInUI(ResultRunnable<V> runnable, Display display) {
    runInDisplay(display, runnable);
    return runnable.get();
  }

  /**
   * Returns false only when the work hit a disposed widget; any other SWTException is rethrown.
   */
  static boolean runInDisplay(Display display, Runnable runnable) {
    try {
      if (display == null) {
        display = UIUtil.getDisplay();
      }

      // Already on the target UI thread the runnable runs inline; calling syncExec there would
      // deadlock waiting for itself.
      if (Display.getCurrent() != display) {
        display.syncExec(runnable);

      } else {
        runnable.run();
      }

      return true;

    } catch (SWTException ex) {
      if (ex.code == SWT.ERROR_WIDGET_DISPOSED) {
        return false;
      }

      throw ex;
    }
  }

  /**
   * shell.getDisplay itself throws on a disposed shell, which is why that case is caught here too.
   */
  static boolean runInShell(Shell shell, Runnable runnable) {
    try {
      Display display = shell.getDisplay();
      return runInDisplay(display, runnable);
    } catch (SWTException ex) {
      if (ex.code == SWT.ERROR_WIDGET_DISPOSED) {
        return false;
      }

      throw ex;
    }
  }

  /**
   * Synchronized, so concurrent callers block until the first one has finished waiting, then see
   * the flag set and return.
   */
  public static synchronized void waitForStartupPerformed(
      IProgressMonitor monitor) {

    if (startupPerformed.get()) {
      return;
    }

    if (SetupUIPlugin.isSkipStartupTasks()
        || PropertiesUtil.isProperty("oomph.setup.skip")) {
      // If we're supposed to skip - consider it finished
      // and we shouldn't wait.
      startupPerformed.set(true);
      return;
    }

    monitor.subTask("Waiting for workspace setup to complete");

    // Wait for the handling to be set to true
    boolean seenStarting = waitForStartupStart(monitor);

    // If handling was never seen within the start window, the end is not awaited and startup is
    // still marked performed.
    if (seenStarting) {
      // Wait for the handlingShell to be disposed
      waitForStartupEnd(monitor);
    }

    monitor.subTask(null);

    // Oomph shouldn't interfere from here on out.
    startupPerformed.set(true);
  }

  /**
   * The latch starts at 2; the UI runnable counts once when it runs and the dispose listener
   * counts the second time. A count still at 2 means the runnable never ran because the shell was
   * already gone.
   */
  protected static void waitForStartupEnd(IProgressMonitor monitor) {
    final Shell handlingShell = SetupPropertyTester.getHandlingShell();
    if (handlingShell == null) {
      return;
    }

    final CountDownLatch latch = new CountDownLatch(2);
    // Registering the listener on the UI thread is required because SWT widgets reject calls from
    // other threads.
    runInShell(handlingShell, new Runnable() {
      @Override
      public void run() {
        latch.countDown();

        handlingShell.addDisposeListener(new DisposeListener() {
          @Override
          public void widgetDisposed(DisposeEvent e) {
            latch.countDown();
          }
        });
      }
    });

    // The shell has been seen disposed
    if (latch.getCount() == 2) {
      return;
    }

    // Waits in 500 ms slices so that a cancelled monitor ends the wait within about half a second.
    while (!monitor.isCanceled()) {
      try {
        if (latch.await(500, TimeUnit.MILLISECONDS)) {
          break;
        }
      } catch (InterruptedException e) {
        // Thread.interrupted clears the interrupt flag, so the loop keeps waiting instead of
        // spinning on repeated InterruptedExceptions.
        Thread.interrupted();
      }
    }
  }

  /**
   * Polls the "handling" property up to 20 times, one second apart, so at most about 20 seconds
   * pass before giving up with false.
   */
  private static boolean waitForStartupStart(IProgressMonitor monitor) {
    boolean foundHandling = false;

    final SetupPropertyTester startingPropertyTester = new SetupPropertyTester();

    for (int i = 0; i < 20 && !monitor.isCanceled(); ++i) {
      boolean handling = startingPropertyTester.test(null, "handling", null,
          null);

      if (handling) {
        foundHandling = true;
        break;
      }

      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        Thread.interrupted();
      }
    }

    return foundHandling;
  }

  public static boolean isStartupPerformed() {
    return startupPerformed.get();
  }

  /**
   * Always returns OK; failures are reported through the log, and optionally by exiting Eclipse
   * with code 3 when "autoexit" is set.
   */
  public IStatus automateWorkspaceSetupWizard() {
    if (!isNonInteractive()) {
      return Status.OK_STATUS;
    }

    SetupWizard wizard = null;
    // Up to 60 rounds, each waiting about 1000 ms for the wizard and 250 ms for the questionnaire,
    // roughly 75 seconds in total, ending early once startup is done or the wizard appears.
    for (int i = 0; i < 60; i++) {
      if (isStartupPerformed()) {
        trace("Oomph startup already performed");
        break;
      }

      try {
        trace("Waiting for oomph wizard");

        wizard = waitForWizard(SetupWizard.class, 1000);
        if (wizard != null) {
          trace("Found oomph wizard");
          break;
        }

        // The questionnaire shell is matched by class name across its type hierarchy; closing it
        // lets the setup wizard appear in a later round.
        Shell questionnaire = waitForShell(new TypeStringMatcher(
            "org.eclipse.oomph.setup.ui.questionnaire.GearShell"), 250);

        if (questionnaire != null) {
          trace("Found oomph questionnnaire, trying to close it.");
          closeShell(log, questionnaire);
        }

      } catch (InterruptedException e) {
        continue;
      }
    }

    // Startup may have completed during the loop, in which case no wizard needs configuring.
    boolean success = isStartupPerformed();

    if (success) {
      trace("Oomph startup already performed");
    } else {
      // The Updater class name is used only as the identifier in log and trace messages.
      String wizardId = SetupWizard.Updater.class.getName();
      if (wizard == null) {
        log.error("Wizard {0} not found", wizardId);

        // instantly shutdown Eclipse IF the debug option is set
        boolean autoexit = debug.isDebug("autoexit");
        if (autoexit) {
          closeEclipse(3, true);
        }
      } else {
        trace("Configuring Oomph wizard");
        configure(wizard, wizardId);
      }
    }

    return Status.OK_STATUS;
  }

  public boolean isCancelToFinish() {
    return cancelToFinish;
  }

  public void setCancelToFinish(boolean cancelToFinish) {
    this.cancelToFinish = cancelToFinish;
  }

  /**
   * Predicate used by the shell searches and close helpers; implementations here return false for
   * null input.
   */
  public interface Matcher<T> {
    boolean matches(T t);
  }

  /**
   * One-way conversion; returning null means "no value", which the search helpers treat as no
   * match.
   */
  public interface Translator<T, V> {
    V translate(T object);
  }

  /**
   * Matches on a translated value; without a second matcher any non-null translation counts as a
   * match.
   */
  public static class TranslatorMatcher<S, T> implements Matcher<S> {
    private final Translator<S, T> translator;

    private final Matcher<T> translatedMatcher;

    public TranslatorMatcher(Translator<S, T> translator) {
      this(translator, null);
    }

    public TranslatorMatcher(
        Translator<S, T> translator,
        Matcher<T> translatedMatcher) {
      this.translator = translator;
      this.translatedMatcher = translatedMatcher;
    }

    @Override
    public boolean matches(S s) {
      T t = translator.translate(s);
      return translatedMatcher == null ? t != null
          : translatedMatcher.matches(t);
    }
  }

  /**
   * One shared instance serves every type: the unchecked cast is harmless because translate
   * returns its argument unchanged.
   */
  public static class IdentityTranslator<T> implements Translator<T, T> {
    public static final IdentityTranslator<Object> INSTANCE = new IdentityTranslator<Object>();

    @SuppressWarnings("unchecked")
    public static <T> IdentityTranslator<T> instance() {
      return (IdentityTranslator<T>) INSTANCE;
    }

    @Override
    public T translate(T object) {
      return object;
    }
  }

  /**
   * Composes two translators; the generic constructor ties first's output type to second's input,
   * which the wildcard fields can no longer express, hence the cast in translate.
   */
  public static class ChainedTranslator<S, V> implements Translator<S, V> {
    private final Translator<S, ?> first;

    private final Translator<?, V> second;

    private <T> ChainedTranslator(
        Translator<S, ? extends T> first,
        Translator<? super T, V> second) {
      this.first = first;
      this.second = second;
    }

    /**
     * Null from the first translator is passed on; second then decides, as WizardDialogToWizard
     * does by returning null.
     */
    @Override
    public V translate(S s) {
      Object t = first.translate(s);

      @SuppressWarnings("unchecked")
      V result = ((Translator<Object, V>) second).translate(t);
      return result;
    }

    public <W> ChainedTranslator<S, W> chain(Translator<? super V, W> t) {
      return new ChainedTranslator<S, W>(this, t);
    }

    public static <S, T, V> ChainedTranslator<S, V> chain(
        Translator<S, ? extends T> first,
        Translator<? super T, V> second) {
      return new ChainedTranslator<S, V>(first, second);
    }
  }

  /**
   * With exact set only the very class matches; otherwise subclasses and implementors match
   * through isInstance.
   */
  public static class TypeMatcher implements Matcher<Object> {
    private final Class<?> type;

    private final boolean exact;

    public TypeMatcher(Class<?> type, boolean exact) {
      this.type = type;
      this.exact = exact;
    }

    public TypeMatcher(Class<?> type) {
      this(type, false);
    }

    @Override
    public boolean matches(Object t) {
      return t == null ? false
          : exact ? type == t.getClass() : type.isInstance(t);
    }
  }

  /**
   * Defaults to identity comparison; non-exact mode also accepts equals, with null matching only
   * null.
   */
  public static class ValueMatcher<T> implements Matcher<T> {
    private final T value;

    private final boolean exact;

    public ValueMatcher(T value, boolean exact) {
      this.value = value;
      this.exact = exact;
    }

    public ValueMatcher(T value) {
      this(value, true);
    }

    @Override
    public boolean matches(T t) {
      return exact ? t == value
          : t == value || value != null && value.equals(t);
    }
  }

  /**
   * Compares by fully qualified name, so only the name is needed rather than a Class object for
   * the type.
   */
  public static class TypeStringMatcher implements Matcher<Object> {
    private final String typeName;

    public TypeStringMatcher(String typeName) {
      this.typeName = typeName;
    }

    @Override
    public boolean matches(Object t) {
      return t == null ? false : matchesType(t.getClass());
    }

    /**
     * Walks superclasses and interfaces recursively; example: a shell whose superclass has the
     * searched name matches through the superclass step.
     */
    private boolean matchesType(Class<?> type) {
      if (typeName.equals(type.getName())) {
        return true;
      }

      Class<?> superclass = type.getSuperclass();
      if (superclass != null && matchesType(superclass)) {
        return true;
      }

      for (Class<?> interfaceType : type.getInterfaces()) {
        if (matchesType(interfaceType)) {
          return true;
        }
      }

      return false;
    }
  }

  /**
   * Reads the shell's data object, which for JFace windows is typically the owning Window, and
   * returns it when it is an instance of type; otherwise null.
   */
  public static class ShellToData<T>
      implements Translator<Shell, T> {
    public static final ShellToData<Object> ANY = new ShellToData<Object>();

    public static final ShellToData<WizardDialog> WIZARD_DIALOG = new ShellToData<WizardDialog>(
        WizardDialog.class);

    private final Class<T> type;

    public ShellToData(Class<T> type) {
      this.type = type;
    }

    public ShellToData() {
      this(null);
    }

    @Override
    public T translate(Shell shell) {
      if (shell == null) {
        return null;
      }

      Object data = shell.getData();
      return type == null || data == null || !type.isInstance(data)
          ? null
          : type.cast(data);
    }
  }

  /**
   * Yields the wizard shown in a WizardDialog; SHELL_TO_WIZARD chains it after WIZARD_DIALOG to go
   * straight from a shell.
   */
  public static class WizardDialogToWizard
      implements Translator<WizardDialog, IWizard> {
    public static final WizardDialogToWizard INSTANCE = new WizardDialogToWizard();

    public static final Translator<Shell, IWizard> SHELL_TO_WIZARD = ChainedTranslator
        .chain(ShellToData.WIZARD_DIALOG, INSTANCE);

    @Override
    public IWizard translate(WizardDialog wizardDialog) {
      if (wizardDialog == null) {
        return null;
      }

      // The current page's wizard is preferred; before any page is shown, the private getWizard
      // field accessor is called reflectively, and reflection failures become RuntimeException.
      IWizardPage currentPage = wizardDialog.getCurrentPage();
      if (currentPage != null) {
        return currentPage.getWizard();
      }

      try {
        Method getWizard = WizardDialog.class.getDeclaredMethod("getWizard");
        getWizard.setAccessible(true);
        return ((IWizard) getWizard.invoke(wizardDialog));

      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * Selects visible modal popups that may be closed while a wizard runs, excluding the wizard
   * dialog, its parent chain and the active workbench window.
   */
  private static final class CloseShellsMatcher implements Matcher<Shell> {
    private final Shell dialogShell;

    private CloseShellsMatcher(Shell dialogShell) {
      this.dialogShell = dialogShell;
    }

    @Override
    public boolean matches(Shell shell) {
      if (shell.isDisposed() || !shell.isVisible()) {
        return false;
      }

      int style = shell.getStyle();
      // Non-modal shells are left alone; example: a message box created with APPLICATION_MODAL
      // passes this check.
      if ((style & (SWT.PRIMARY_MODAL | SWT.APPLICATION_MODAL | SWT.SYSTEM_MODAL)) == 0) {
        return false;
      }

      // Walks from the dialog shell up through its parents, so neither the dialog itself nor any
      // shell hosting it is closed.
      for (Composite parent = dialogShell; parent != null; parent = parent
          .getParent()) {
        if (parent == shell) {
          return false;
        }
      }

      if (PlatformUI.isWorkbenchRunning()) {
        IWorkbench workbench = PlatformUI.getWorkbench();

        IWorkbenchWindow workbenchWindow = workbench == null ? null
            : workbench.getActiveWorkbenchWindow();

        Shell workbenchShell = workbenchWindow == null ? null
            : workbenchWindow.getShell();

        if (shell == workbenchShell) {
          return false;
        }
      }

      return true;
    }
  }

  /**
   * Selects visible shells to close at shutdown, sparing the active workbench window shell, its
   * ancestors and shells titled "Progress Information".
   */
  private static final class WorkbenchShellMatcher
      implements Matcher<Shell> {
    @Override
    public boolean matches(Shell shell) {
      if (!shell.isVisible()) {
        return false;
      }

      if (PlatformUI.isWorkbenchRunning()) {
        IWorkbench workbench = PlatformUI.getWorkbench();

        IWorkbenchWindow workbenchWindow = workbench == null ? null
            : workbench.getActiveWorkbenchWindow();

        Shell workbenchShell = workbenchWindow == null ? null
            : workbenchWindow.getShell();

        for (Composite parent = workbenchShell; parent != null; parent = parent
            .getParent()) {
          if (parent == shell) {
            return false;
          }
        }
      }

      // The comparison is against the exact title text, so a shell with a different or localized
      // title is not spared.
      if ("Progress Information".equals(shell.getText())) {
        return false;
      }

      return true;
    }
  }

  private static final class ShellCloser implements Runnable {
    private final IStatus[] status;

    private final LogHelper log;

    private final Shell shell;

    private ShellCloser(IStatus[] status, LogHelper log, Shell shell) {
      this.status = status;
      this.log = log;
      this.shell = shell;
    }

    /**
     * Runs on the shell's UI thread through runInShell; the status written to the shared array is
     * the only result.
     */
    @Override
    public void run() {
      if (shell.isDisposed()) {
        status[0] = log.newInfo(
            "Shell {0} has been disposed in the meantime",
            shell);
      } else {
        // The title is read before closing because a disposed shell can no longer be queried.
        String shellText = shell.getText();

        Object data = ShellToData.ANY.translate(shell);
        if (data instanceof Window) {
          Window window = (Window) data;
          window.close();
        }

        if (!shell.isDisposed()) {
          shell.close();
        }

        status[0] = log.newInfo("Closed shell {0}", shellText);
      }
    }
  }

  /**
   * Repeats closeShells on the display that started shutdown and, when different, on the workbench
   * display; it reschedules itself every second and never stops on its own.
   */
  final static class CloseShellsJob extends Job {
    final Display currentDisplay;

    final Matcher<Shell> workbenchShellMatcher;

    final LogHelper log;

    private CloseShellsJob(String name, Display currentDisplay,
        Matcher<Shell> workbenchShellMatcher, LogHelper log) {
      super(name);
      this.currentDisplay = currentDisplay;
      this.workbenchShellMatcher = workbenchShellMatcher;
      this.log = log;
    }

    @Override
    protected IStatus run(IProgressMonitor monitor) {

      if (!currentDisplay.isDisposed()) {
        runInDisplay(currentDisplay, new Runnable() {

          @Override
          public void run() {
            closeShells(log, currentDisplay, workbenchShellMatcher);
          }
        });
      }

      if (PlatformUI.isWorkbenchRunning()) {
        final Display workbenchDisplay = PlatformUI.getWorkbench()
            .getDisplay();

        if (workbenchDisplay != null
            && workbenchDisplay != currentDisplay
            && !workbenchDisplay.isDisposed()) {

          runInDisplay(workbenchDisplay, new Runnable() {

            @Override
            public void run() {
              closeShells(log, workbenchDisplay,
                  workbenchShellMatcher);
            }
          });
        }
      }

      schedule(1000);
      return Status.OK_STATUS;
    }
  }

  /**
   * Inner class, so credential lookups read the enclosing instance's debug options.
   */
  private final class NonInteractiveUIServices extends UIServices {
    private final boolean trustUntrusted;

    private final boolean trustUnsigned;

    private NonInteractiveUIServices(boolean trustUntrusted,
        boolean trustUnsigned) {
      this.trustUntrusted = trustUntrusted;
      this.trustUnsigned = trustUnsigned;
    }

    /**
     * Only a first request, with no earlier info, is answered; a retry after rejected credentials
     * gets null rather than the same values again.
     */
    @Override
    public AuthenticationInfo getUsernamePassword(String location,
        AuthenticationInfo previousInfo) {
      if (previousInfo == null) {
        return getUsernamePassword(location);
      }

      return null;
    }

    /**
     * Per-location options are keyed by appending the location to "authentication/username/" and
     * "authentication/password/". If either is missing, the global pair is used instead;
     * credentials are returned only when both parts are present.
     */
    @Override
    public AuthenticationInfo getUsernamePassword(String location) {
      String user = NonInteractive.this.debug.getDebugOption(
          "noninteractive",
          "authentication/username/" + location);

      String pass = NonInteractive.this.debug.getDebugOption(
          "noninteractive",
          "authentication/password/" + location);

      if (user == null || pass == null) {
        user = debug.getDebugOption("noninteractive", "authentication/username");
        pass = debug.getDebugOption("noninteractive", "authentication/password");
      }

      if (user != null && pass != null) {
        return new AuthenticationInfo(user, pass, false);
      }

      return null;
    }

    /**
     * Unsigned content with trustUnsigned off is refused outright; otherwise the first certificate
     * of each untrusted chain is trusted when trustUntrusted is on. The answer is never saved and
     * always allows unsigned content.
     */
    @Override
    public TrustInfo getTrustInfo(Certificate[][] untrustedChain,
        String[] unsignedDetail) {

      if (unsignedDetail != null && unsignedDetail.length > 0
          && !trustUnsigned) {
        return new TrustInfo(null, false, false);
      }

      Certificate[] trusted = null;

      if (untrustedChain != null && trustUntrusted) {
        trusted = new Certificate[untrustedChain.length];
        for (int i = 0; i < untrustedChain.length; i++) {
          trusted[i] = untrustedChain[i][0];
        }
      }

      return new TrustInfo(trusted, false, true);
    }
  }

  /**
   * UI job that drives the wizard to completion and closes it; each run examines the dialog once
   * and reschedules itself, and the boolean fields carry progress between runs.
   */
  private final class DialogCloser extends UIJob {
    private final IWizard wizard;

    private final String wizardId;

    /**
     * Set once the progress page has been reached, so later runs skip the page-advancing phase.
     */
    boolean isRunning;

    boolean canClose;

    boolean closeTriggered;

    boolean waitForShell = true;

    /**
     * Start of the current waiting period: first run, visibility decision, or last page change; -1
     * until the first run.
     */
    long timestamp = -1;

    /**
     * Used as the job family in belongsTo, so these jobs can be found by the bundle.
     */
    final Bundle bundle = FrameworkUtil.getBundle(this.getClass());

    /**
     * A system job at DECORATE priority, so it stays out of the progress views and yields to more
     * urgent jobs.
     */
    private DialogCloser(Display jobDisplay,
        String name,
        IWizard wizard, String wizardId) {
      super(jobDisplay, name);
      this.wizard = wizard;
      this.wizardId = wizardId;
      setPriority(Job.DECORATE);
      setUser(false);
      setSystem(true);
    }

    /**
     * Order per run: wait up to 5 s for visibility, honor a pending close, close popups, close
     * after a finished state, advance to the progress page, then watch the Finish and Cancel
     * buttons.
     */
    @Override
    public IStatus runInUIThread(IProgressMonitor monitor) {
      WizardDialog wizardDialog = (WizardDialog) wizard.getContainer();
      Shell shell = wizardDialog != null
          ? wizardDialog.getShell()
          : null;

      // A gone shell means the dialog closed, so the job returns without rescheduling.
      if (shell == null || shell.isDisposed()) {
        trace("Wizard shell is null or disposed - done closing");
        return Status.OK_STATUS;
      }

      long now = System.currentTimeMillis();
      if (timestamp == -1) {
        timestamp = now;
      }

      // Example: a shell hidden at t=0 is rechecked every 500 ms; at t=5000 the wait ends and the
      // timer restarts for the page phase.
      if (waitForShell) {
        if (!shell.isVisible()) {
          if (now - timestamp < 5000) {
            schedule(500);
            return Status.OK_STATUS;
          }

          trace("Giving up waiting for wizard shell to become visible");

          waitForShell = false;
          timestamp = now;

        } else {
          trace("Wizard shell has become visible");

          waitForShell = false;
          timestamp = now;
        }
      }

      if (closeTriggered) {
        trace("Close requested, trying to close");
        close(wizardDialog);
        return Status.OK_STATUS;
      }

      // Open modal popups take priority: after closing any, the run ends and the state is
      // rechecked in 500 ms.
      if (closePopups(shell)) {
        trace("Waiting to close wizard after closing popups");

        schedule(500);
        return Status.OK_STATUS;
      }

      if (canClose) {
        trace("Wizard has finished, trying to close");
        close(wizardDialog);
        return Status.OK_STATUS;
      }

      if (!isRunning) {
        trace("Looking for progress page");

        final IWizardPage[] pages = wizard.getPages();
        IWizardPage currentPage = wizard.getContainer().getCurrentPage();

        if (!isProgressPage(currentPage, pages)) {
          trace("Trying to proceed wizard to progress page from {0}",
              currentPage);

          IWizardPage oldPage = currentPage;

          // A successful finish does not close the dialog directly; the next run sees
          // closeTriggered and closes it.
          if (finish(wizardDialog)) {
            trace("Finished successfully. Waiting for close");
            closeTriggered = true;

            schedule(1000);
            return Status.OK_STATUS;
          }

          // A page change restarts the 5-second wait, so a wizard still moving between pages is
          // not abandoned.
          currentPage = wizard.getContainer().getCurrentPage();
          if (oldPage != currentPage) {
            timestamp = now;
          }
        }

        if (isProgressPage(currentPage, pages)) {
          trace("Found progress page. Waiting for completion.");

          isRunning = true;

        } else {
          // After 5 seconds without reaching the progress page, control falls through to the
          // button checks below instead of waiting longer.
          if (now - timestamp < 5000) {
            trace("Wizard on page {0}. Waiting for progress page.", currentPage);

            schedule(500);
            return Status.OK_STATUS;
          }
        }
      }

      // Either the wizard's canFinish or an enabled Finish button marks completion; closing is
      // deferred by one second.
      if (wizard.canFinish() || getButtonState(wizardDialog, IDialogConstants.FINISH_ID)) {
        trace("Wizard can finish. Waiting to close");
        canClose = true;

        schedule(1000);
        return Status.OK_STATUS;

      }
      // Otherwise polling continues each second until Finish or Cancel becomes enabled.
      if (getButtonState(wizardDialog, IDialogConstants.CANCEL_ID)) {
        trace("Wizard has cancel enabled. Triggering close.");
        close(wizardDialog);
        return Status.OK_STATUS;

      } else {

        schedule(1000);
        return Status.OK_STATUS;
      }
    }

    /**
     * Closes modal popups other than this wizard's dialog and its parents; true if any was closed.
     */
    private boolean closePopups(Shell dialogShell) {
      Display display = dialogShell.getDisplay();

      Matcher<? super Shell> closeMatcher = new CloseShellsMatcher(dialogShell);

      return closeShells(log, display, closeMatcher);
    }

    /**
     * First call tries finish, cancel-to-finish or cancel, and only then a plain dialog close;
     * later calls, with closeTriggered set, close directly and fall back to hardClose.
     */
    private void close(WizardDialog wizardDialog) {
      Shell shell = wizardDialog.getShell();

      if (shell.isDisposed()) {
        trace("Wizard {0} shell disposed", wizardId);
        return;
      }

      // Popups could block the close, so they are closed first and close is retried 200 ms later.
      if (closePopups(shell)) {
        schedule(200);
        return;
      }

      boolean done = false;

      if (!closeTriggered) {
        closeTriggered = true;

        // Finishing is attempted only when both the wizard and its Finish button agree; with
        // cancelToFinish the wizard is ended through performCancel instead.
        if (wizard.canFinish()
            && getButtonState(wizardDialog, IDialogConstants.FINISH_ID)) {
          if (isCancelToFinish() && getButtonState(wizardDialog, IDialogConstants.CANCEL_ID)) {
            done = wizard.performCancel();
            trace("Wizard {0} performed cancel to finish: {1}",
                wizardId,
                done ? "Success" : "Failed");
          } else {
            done = wizard.performFinish();
            trace("Wizard {0} performed finish: {1}",
                wizardId,
                done ? "Success" : "Failed");
          }
        }

        if (!done && getButtonState(wizardDialog, IDialogConstants.CANCEL_ID)) {
          done = wizard.performCancel();
          trace("Wizard {0} performed cancel: {1}",
              wizardId,
              done ? "Success" : "Failed");
        }

        // A successful finish or cancel is expected to close the dialog itself; the next run
        // checks again and reaches the direct close branch if needed.
        if (done) {
          schedule(1000);
          return;
        }

        done = wizardDialog.close();
        trace("Wizard {0} performed close: {1}",
            wizardId,
            done ? "Success" : "Failed");

        if (!done) {
          schedule(1000);
          return;
        }

      } else {
        // On repeated calls a failed close goes straight to hardClose instead of waiting again.
        done = wizardDialog.close();

        trace("Wizard {0} performed close: {1}",
            wizardId,
            done ? "Success" : "Failed");

        if (!done) {
          trace("Wizard {0} force-closing",
              wizardId);

          hardClose(wizardDialog);
        }
      }

      // While the shell survives, the job keeps retrying every 200 ms.
      if (!shell.isDisposed()) {
        schedule(200);
      }
    }

    /**
     * Calls WizardDialog's non-public hardClose reflectively; on any failure it disposes the
     * wizard and the shell directly.
     */
    private void hardClose(WizardDialog wizardDialog) {
      try {
        Method hardClose = WizardDialog.class.getDeclaredMethod("hardClose");
        hardClose.setAccessible(true);
        hardClose.invoke(wizardDialog);

      } catch (Exception e) {
        LogHelper.create(NonInteractive.class).log().debug(
            "Error closing dialog",
            e);
        if (!wizardDialog.getShell().isDisposed()) {
          wizard.dispose();
          wizardDialog.getShell().dispose();
        }
      }
    }

    /**
     * Job families match by identity with the bundle object, so a job manager lookup must pass
     * that same Bundle instance.
     */
    @Override
    public boolean belongsTo(Object family) {
      return family == bundle;
    }
  }
}
