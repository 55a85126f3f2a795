/*
 * Builds Eclipse IStatus objects for one bundle's symbolic name and sends them to an Eclipse log,
 * a setup task context or a CoreException. StatusFactory formats the messages with MessageFormat
 * and tags each status with the name. The StatusHandler subclasses turn every convenience call
 * into a status and pass it to handle, whose result type decides whether callers get the logged
 * status back or an exception to throw. A LogHelper owns one factory and one Eclipse log handler,
 * and shares that factory with each context or exception handler it creates. Static helpers merge
 * statuses, cap severity, convert EMF diagnostics, and turn throwables or statuses into thrown
 * exceptions.
 */
package de.ixveza.eclipse.launcher.oomph.util;

import java.text.MessageFormat;

import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.BasicDiagnostic;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.oomph.setup.SetupTaskContext;
import org.eclipse.oomph.setup.log.ProgressLog;
import org.eclipse.oomph.util.OomphPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

@SuppressWarnings("all")
public class LogHelper {
  /**
   * Shared by every handler this helper creates, so all of their statuses carry the same plugin
   * id.
   */
  private final LogHelper.StatusFactory statusFactory;
  /**
   * Fixed at construction to the bundle's or plugin's ILog. It receives the plain error, warning,
   * info and log calls, and the non-error statuses passed to handle(IStatus).
   */
  private final LogHelper.EclipseLogStatusHandler logHandler;
  
  /**
   * Handler whose handle wraps the status in a new CoreException and returns it without logging
   * anything, so each convenience method yields an exception for the caller to throw.
   */
  public static class CoreExceptionStatusHandler extends LogHelper.StatusHandler<CoreException> {
    public CoreExceptionStatusHandler(final LogHelper.StatusFactory statusFactory) {
      super(statusFactory);
    }
    
    @Override
    public CoreException handle(final IStatus status) {
      return this.exception(status);
    }
    
    public CoreException exception(final IStatus status) {
      return new CoreException(status);
    }
    
    /**
     * Gives a CoreException with an ERROR-severity status, the same result as error(message,
     * params).
     */
    public CoreException exception(final String message, final Object... params) {
      return super.error(message, params);
    }
    
    /**
     * An existing CoreException comes back unchanged and keeps its own status. Any other throwable
     * becomes an ERROR status whose text comes from exceptionLogMessage and whose exception is
     * that throwable.
     */
    @Override
    public CoreException error(final Throwable exception) {
      CoreException _xifexpression = null;
      if ((exception instanceof CoreException)) {
        _xifexpression = ((CoreException)exception);
      } else {
        _xifexpression = super.error(exception);
      }
      return _xifexpression;
    }
  }
  
  /**
   * Handler whose handle logs the status through the abstract log and then returns that same
   * status, so a call such as info(...) both records the status and yields it.
   */
  public static abstract class LogStatusHandler extends LogHelper.StatusHandler<IStatus> {
    public LogStatusHandler(final LogHelper.StatusFactory statusFactory) {
      super(statusFactory);
    }
    
    @Override
    public IStatus handle(final IStatus status) {
      this.log(status);
      return status;
    }
    
    /**
     * Debug methods use severity OK. This overload puts the exception text in as an argument to
     * the pattern {0}, so braces or apostrophes in that text are not read as pattern syntax, and
     * it attaches the throwable as the status exception.
     */
    public IStatus debug(final Throwable exception) {
      LogHelper.StatusFactory _statusFactory = this.getStatusFactory();
      String _exceptionLogMessage = LogHelper.StatusFactory.exceptionLogMessage(exception);
      IStatus _status = _statusFactory.status(
        IStatus.OK, "{0}", _exceptionLogMessage, exception);
      return this.handle(_status);
    }
    
    public IStatus debug(final int code, final String message, final Object... params) {
      LogHelper.StatusFactory _statusFactory = this.getStatusFactory();
      IStatus _status = _statusFactory.status(
        IStatus.OK, code, message, params);
      return this.handle(_status);
    }
    
    public IStatus debug(final String message, final Object... params) {
      LogHelper.StatusFactory _statusFactory = this.getStatusFactory();
      IStatus _status = _statusFactory.status(
        IStatus.OK, message, params);
      return this.handle(_status);
    }
    
    public abstract void log(final IStatus status);
    
    /**
     * Logs the exception's own status as it is, without wrapping it in a new ERROR status, so its
     * severity, plugin and children are kept.
     */
    public void logStatus(final CoreException ex) {
      IStatus _status = ex.getStatus();
      this.log(_status);
    }
  }
  
  /**
   * Base for all handlers. Every convenience method builds one IStatus with the shared factory and
   * passes it to handle, whose return type T is the handler's result; subclasses only decide what
   * handle does.
   */
  public static abstract class StatusHandler<T extends Object> {
    private final LogHelper.StatusFactory statusFactory;
    
    public StatusHandler(final LogHelper.StatusFactory statusFactory) {
      this.statusFactory = statusFactory;
    }
    
    public LogHelper.StatusFactory getStatusFactory() {
      return this.statusFactory;
    }
    
    public T error(final Throwable exception) {
      LogHelper.StatusFactory _statusFactory = this.getStatusFactory();
      IStatus _error = _statusFactory.error(exception);
      return this.handle(_error);
    }
    
    public T error(final int code, final String message, final Object... params) {
      LogHelper.StatusFactory _statusFactory = this.getStatusFactory();
      IStatus _error = _statusFactory.error(code, message, params);
      return this.handle(_error);
    }
    
    public T error(final String message, final Object... params) {
      LogHelper.StatusFactory _statusFactory = this.getStatusFactory();
      IStatus _error = _statusFactory.error(message, params);
      return this.handle(_error);
    }
    
    public T warning(final int code, final String message, final Object... params) {
      LogHelper.StatusFactory _statusFactory = this.getStatusFactory();
      IStatus _warning = _statusFactory.warning(code, message, params);
      return this.handle(_warning);
    }
    
    public T warning(final String message, final Object... params) {
      LogHelper.StatusFactory _statusFactory = this.getStatusFactory();
      IStatus _warning = _statusFactory.warning(message, params);
      return this.handle(_warning);
    }
    
    public T info(final int code, final String message, final Object... params) {
      LogHelper.StatusFactory _statusFactory = this.getStatusFactory();
      IStatus _info = _statusFactory.info(code, message, params);
      return this.handle(_info);
    }
    
    public T info(final String message, final Object... params) {
      LogHelper.StatusFactory _statusFactory = this.getStatusFactory();
      IStatus _info = _statusFactory.info(message, params);
      return this.handle(_info);
    }
    
    public T status(final int severity, final int code, final String message, final Object... params) {
      LogHelper.StatusFactory _statusFactory = this.getStatusFactory();
      IStatus _status = _statusFactory.status(severity, code, message, params);
      return this.handle(_status);
    }
    
    public T status(final int severity, final String message, final Object... params) {
      LogHelper.StatusFactory _statusFactory = this.getStatusFactory();
      IStatus _status = _statusFactory.status(severity, message, params);
      return this.handle(_status);
    }
    
    public abstract T handle(final IStatus status);
  }
  
  /**
   * Writes each status to the ILog given at construction; LogHelper keeps one of these for its
   * plain log calls.
   */
  public static class EclipseLogStatusHandler extends LogHelper.LogStatusHandler {
    private final ILog log;
    
    public EclipseLogStatusHandler(final LogHelper.StatusFactory statusFactory, final ILog log) {
      super(statusFactory);
      this.log = log;
    }
    
    public ILog getLog() {
      return this.log;
    }
    
    @Override
    public void log(final IStatus status) {
      this.log.log(status);
    }
  }
  
  /**
   * Writes statuses to the log of an Oomph setup task context instead of the Eclipse log.
   */
  public static class ContextLogStatusHandler extends LogHelper.LogStatusHandler {
    private final SetupTaskContext context;
    
    public ContextLogStatusHandler(final LogHelper.StatusFactory statusFactory, final SetupTaskContext context) {
      super(statusFactory);
      this.context = context;
    }
    
    public SetupTaskContext getContext() {
      return this.context;
    }
    
    @Override
    public void log(final IStatus status) {
      // A multi-status is passed whole, so the context keeps its tree. A single status becomes up
      // to two lines at the severity from ProgressLog.Severity.fromStatus: first its message,
      // then, when an exception is attached, the text from OomphPlugin.toString.
      boolean _isMultiStatus = status.isMultiStatus();
      if (_isMultiStatus) {
        this.context.log(status);
      } else {
        final ProgressLog.Severity severity = ProgressLog.Severity.fromStatus(status);
        String _message = status.getMessage();
        this.context.log(_message, true, severity);
        boolean _tripleNotEquals = (status.getException() != null);
        if (_tripleNotEquals) {
          Throwable _exception = status.getException();
          String _string = OomphPlugin.toString(_exception);
          this.context.log(_string, true, severity);
        }
      }
    }
  }
  
  /**
   * Holds nothing but the symbolic name, which becomes the plugin id of every status it builds.
   */
  public static final class StatusFactory {
    private final String symbolicName;
    
    /**
     * The bundle and plugin constructors only read the symbolic name and keep no reference to the
     * bundle or plugin.
     */
    public StatusFactory(final Bundle bundle) {
      this(bundle.getSymbolicName());
    }
    
    public StatusFactory(final Plugin plugin) {
      this(plugin.getBundle().getSymbolicName());
    }
    
    public StatusFactory(final String symbolicName) {
      this.symbolicName = symbolicName;
    }
    
    public String getSymbolicName() {
      return this.symbolicName;
    }
    
    public IStatus error(final String message, final Object... params) {
      return this.status(IStatus.ERROR, message, params);
    }
    
    public IStatus error(final int code, final String message, final Object... params) {
      return this.status(IStatus.ERROR, code, message, params);
    }
    
    /**
     * The pattern {0} takes the exception text as an argument. Because the throwable is also in
     * params, it becomes the status exception.
     */
    public IStatus error(final Throwable exception) {
      String _exceptionLogMessage = LogHelper.StatusFactory.exceptionLogMessage(exception);
      return this.error("{0}", _exceptionLogMessage, exception);
    }
    
    /**
     * Falls back to toString when the localized message is null or empty. For example, a
     * NullPointerException without a message gives java.lang.NullPointerException rather than an
     * empty status text.
     */
    static String exceptionLogMessage(final Throwable exception) {
      String message = exception.getLocalizedMessage();
      boolean _or = false;
      boolean _tripleEquals = (message == null);
      if (_tripleEquals) {
        _or = true;
      } else {
        boolean _equals = "".equals(message);
        _or = (_tripleEquals || _equals);
      }
      if (_or) {
        message = exception.toString();
      }
      return message;
    }
    
    public IStatus warning(final int code, final String message, final Object... params) {
      return this.status(IStatus.WARNING, code, message, params);
    }
    
    public IStatus warning(final String message, final Object... params) {
      return this.status(IStatus.WARNING, message, params);
    }
    
    public IStatus info(final int code, final String message, final Object... params) {
      return this.status(IStatus.INFO, code, message, params);
    }
    
    public IStatus info(final String message, final Object... params) {
      return this.status(IStatus.INFO, message, params);
    }
    
    /**
     * The code defaults to IStatus.OK, which is 0.
     */
    public IStatus status(final int severity, final String message, final Object... params) {
      return this.status(severity, IStatus.OK, message, params);
    }
    
    /**
     * The first Throwable among params becomes the status exception and also stays a format
     * argument, so a pattern may print it too. MessageFormat reads apostrophes as quotes, so a
     * pattern such as can't loses its apostrophe unless it is written twice. Example:
     * status(ERROR, 7, Failed {0}, x, ioEx) gives an ERROR status with code 7, message Failed x
     * and exception ioEx.
     */
    public IStatus status(final int severity, final int code, final String message, final Object... params) {
      Throwable exception = null;
      for (final Object p : params) {
        if ((p instanceof Throwable)) {
          exception = ((Throwable)p);
          break;
        }
      }
      final String formattedMessage = MessageFormat.format(message, params);
      return new Status(severity, this.symbolicName, code, formattedMessage, exception);
    }
    
    /**
     * Uses the same exception and formatting rules as status, with code OK. Every IStatus among
     * params is then added as a child, and MultiStatus.add raises the result's severity to the
     * highest child severity. A status param is therefore both a child and a format argument.
     */
    public MultiStatus multiStatus(final String message, final Object... params) {
      Throwable exception = null;
      for (final Object p : params) {
        if ((p instanceof Throwable)) {
          exception = ((Throwable)p);
          break;
        }
      }
      final String formattedMessage = MessageFormat.format(message, params);
      final MultiStatus multiStatus = new MultiStatus(this.symbolicName, IStatus.OK, formattedMessage, exception);
      for (final Object p_1 : params) {
        if ((p_1 instanceof IStatus)) {
          final IStatus child = ((IStatus)p_1);
          multiStatus.add(child);
        }
      }
      return multiStatus;
    }
  }
  
  /**
   * Resolves the bundle through Platform.getBundle. A null name gives NullPointerException, and a
   * name the platform does not know gives IllegalArgumentException.
   */
  public LogHelper(final String symbolicName) {
    this(LogHelper.getBundle(symbolicName));
  }
  
  /**
   * Main constructor that the others delegate to; both arguments must be non-null.
   */
  public LogHelper(final String symbolicName, final ILog log) {
    if ((symbolicName == null)) {
      throw new NullPointerException();
    }
    if ((log == null)) {
      throw new NullPointerException();
    }
    LogHelper.StatusFactory _statusFactory = new LogHelper.StatusFactory(symbolicName);
    this.statusFactory = _statusFactory;
    LogHelper.EclipseLogStatusHandler _eclipseLogStatusHandler = new LogHelper.EclipseLogStatusHandler(this.statusFactory, log);
    this.logHandler = _eclipseLogStatusHandler;
  }
  
  /**
   * Gets the log from InternalPlatform for the bundle, while the Plugin overload uses the plugin's
   * own getLog.
   */
  public LogHelper(final Bundle bundle) {
    this(bundle.getSymbolicName(), InternalPlatform.getDefault().getLog(bundle));
  }
  
  public LogHelper(final Plugin plugin) {
    this(plugin.getBundle().getSymbolicName(), plugin.getLog());
  }
  
  private static Bundle getBundle(final String symbolicName) {
    if ((symbolicName == null)) {
      throw new NullPointerException();
    }
    final Bundle bundle = Platform.getBundle(symbolicName);
    if ((bundle == null)) {
      throw new IllegalArgumentException(("Unknown bundle " + symbolicName));
    }
    return bundle;
  }
  
  /**
   * Returns the shared factory, not a new one, so its statuses carry this helper's symbolic name.
   */
  public LogHelper.StatusFactory create() {
    return this.statusFactory;
  }
  
  /**
   * The new methods only build statuses; nothing is logged or thrown.
   */
  public IStatus newError(final String message, final Object... params) {
    return this.statusFactory.error(message, params);
  }
  
  public IStatus newError(final Throwable exception) {
    return this.statusFactory.error(exception);
  }
  
  public IStatus newWarning(final String message, final Object... params) {
    return this.statusFactory.warning(message, params);
  }
  
  public IStatus newInfo(final String message, final Object... params) {
    return this.statusFactory.info(message, params);
  }
  
  public IStatus newStatus(final int severity, final String message, final Object... params) {
    return this.statusFactory.status(severity, message, params);
  }
  
  public MultiStatus newMultiStatus(final String message, final Object... params) {
    return this.statusFactory.multiStatus(message, params);
  }
  
  /**
   * Null or empty children leave parent as the result. Otherwise the children are added to
   * toMultiStatus(parent), which is parent itself when it is already a MultiStatus, so that
   * argument is changed in place. The result's severity becomes the highest of parent and
   * children.
   */
  public static IStatus add(final IStatus parent, final IStatus... children) {
    boolean _or = false;
    boolean _equals = (children == null);
    if (_equals) {
      _or = true;
    } else {
      int _length = children.length;
      boolean _equals_1 = (_length == 0);
      _or = (_equals || _equals_1);
    }
    if (_or) {
      return parent;
    }
    final MultiStatus multiStatus = LogHelper.toMultiStatus(parent);
    for (final IStatus child : children) {
      multiStatus.add(child);
    }
    return multiStatus;
  }
  
  /**
   * A null child returns parent unchanged; otherwise this works like the array overload with one
   * child.
   */
  public static IStatus add(final IStatus parent, final IStatus child) {
    boolean _equals = (child == null);
    if (_equals) {
      return parent;
    }
    final MultiStatus multiStatus = LogHelper.toMultiStatus(parent);
    multiStatus.add(child);
    return multiStatus;
  }
  
  /**
   * An existing MultiStatus comes back as the same instance, so adding to the result also changes
   * the argument. Any other status is copied into a new MultiStatus with the same severity, plugin,
   * code, message and exception. It also takes over the children when the status reports isMultiStatus.
   */
  public static MultiStatus toMultiStatus(final IStatus status) {
    // The anonymous subclass is needed because setSeverity is protected on Status. Without its
    // initializer, the copy would keep the OK severity that this MultiStatus constructor sets, and
    // an ERROR status would turn into OK.
    final MultiStatus multiStatus = ((status instanceof MultiStatus) ? ((MultiStatus)status) : new MultiStatus(status.getPlugin(), status.getCode(), status.getMessage(), status.getException()) {
      {
        this.setSeverity(status.getSeverity());
      }
    });
    if (((!(status instanceof MultiStatus)) && status.isMultiStatus())) {
      multiStatus.addAll(status);
    }
    return multiStatus;
  }
  
  /**
   * Caps the severity, treating the constants as ordered numbers: OK 0, INFO 1, WARNING 2, ERROR
   * 4, CANCEL 8. Anything at or below the cap is returned as the same instance. An ERROR status
   * capped at WARNING comes back as a new WARNING status with the same plugin, code, message and
   * exception, and CANCEL capped at ERROR becomes ERROR.
   */
  public static IStatus toSeverity(final IStatus status, final int severity) {
    int _severity = status.getSeverity();
    boolean _lessEqualsThan = (_severity <= severity);
    if (_lessEqualsThan) {
      return status;
    }
    boolean _isMultiStatus = status.isMultiStatus();
    if (_isMultiStatus) {
      // The copy starts at OK and takes its severity only from the capped children through
      // MultiStatus.add, so its severity never ends above the cap.
      final MultiStatus multiStatus = new MultiStatus(status.getPlugin(), status.getCode(), status.getMessage(), status.getException());
      IStatus[] _children = status.getChildren();
      for (final IStatus child : _children) {
        multiStatus.add(LogHelper.toSeverity(child, severity));
      }
      return multiStatus;
    }
    return new Status(severity, status.getPlugin(), status.getCode(), status.getMessage(), status.getException());
  }
  
  /**
   * error, warning and info build the status with the shared factory and log it through the
   * Eclipse log handler; they return nothing.
   */
  public void error(final String message, final Object... params) {
    IStatus _newError = this.newError(message, params);
    this.log(_newError);
  }
  
  public void warning(final String message, final Object... params) {
    IStatus _newWarning = this.newWarning(message, params);
    this.log(_newWarning);
  }
  
  public void info(final String message, final Object... params) {
    IStatus _newInfo = this.newInfo(message, params);
    this.log(_newInfo);
  }
  
  public void log(final IStatus status) {
    this.logHandler.handle(status);
  }
  
  /**
   * Logged as an ERROR status whose message comes from exceptionLogMessage and whose exception is
   * the throwable.
   */
  public void log(final Throwable exception) {
    IStatus _newError = this.newError(exception);
    final IStatus status = _newError;
    this.log(status);
  }
  
  public void logStatus(final CoreException exception) {
    this.logHandler.logStatus(exception);
  }
  
  /**
   * Gives the shared Eclipse log handler, so its status-returning and debug methods can be used
   * directly.
   */
  public LogHelper.EclipseLogStatusHandler log() {
    return this.logHandler;
  }
  
  /**
   * Each call makes a new handler bound to the context that shares this helper's factory; nothing
   * is cached.
   */
  public LogHelper.ContextLogStatusHandler contextLog(final SetupTaskContext context) {
    return new LogHelper.ContextLogStatusHandler(this.statusFactory, context);
  }
  
  public LogHelper.CoreExceptionStatusHandler exception() {
    return new LogHelper.CoreExceptionStatusHandler(this.statusFactory);
  }
  
  /**
   * Never returns normally: it always throws either an OperationCanceledException or a
   * CoreException. Both of these types pass through as they are. For other throwables, the nearest
   * one of them in the cause chain is rethrown as a new exception whose cause is ex, so the whole
   * chain stays visible. Any other throwable becomes an ERROR CoreException through newError.
   */
  public void handle(final Throwable ex) throws OperationCanceledException, CoreException {
    if ((ex instanceof OperationCanceledException)) {
      throw ((OperationCanceledException)ex);
    }
    if ((ex instanceof CoreException)) {
      throw ((CoreException)ex);
    }
    final Throwable cause = LogHelper.unwind(ex);
    if ((cause != ex)) {
      if ((cause instanceof OperationCanceledException)) {
        String _message = cause.getMessage();
        // The one-argument constructor leaves the cause unset, which initCause requires.
        final OperationCanceledException cancel = new OperationCanceledException(_message);
        cancel.initCause(ex);
        throw cancel;
      }
      // Example: a RuntimeException wrapping a CoreException with a WARNING status throws a new
      // CoreException with WARNING severity and that status's plugin, code and message, and with
      // the RuntimeException as its exception.
      if ((cause instanceof CoreException)) {
        IStatus _status = ((CoreException)cause).getStatus();
        final IStatus causeStatus = _status;
        int _severity = causeStatus.getSeverity();
        int _code = causeStatus.getCode();
        String _message_1 = causeStatus.getMessage();
        final Status status = new Status(_severity, 
          causeStatus.getPlugin(), _code, _message_1, ex);
        throw new CoreException(status);
      }
    }
    IStatus _newError = this.newError(ex);
    throw new CoreException(_newError);
  }
  
  /**
   * Searches only the causes, never ex itself. When no OperationCanceledException or CoreException
   * is found it returns ex, and handle uses that identity to mean no match.
   */
  private static Throwable unwind(final Throwable ex) {
    Throwable t = ex.getCause();
    while ((t != null)) {
      {
        if (((t instanceof OperationCanceledException) || (t instanceof CoreException))) {
          return t;
        }
        t = t.getCause();
      }
    }
    return ex;
  }
  
  /**
   * Null and OK statuses are ignored, ERROR becomes a thrown CoreException and CANCEL a thrown
   * OperationCanceledException. Any other severity, such as INFO or WARNING, is only logged.
   */
  public void handle(final IStatus status) throws CoreException {
    if ((status == null)) {
      return;
    }
    final int severity = status.getSeverity();
    switch (severity) {
      case IStatus.OK:
        return;
      case IStatus.ERROR:
        throw new CoreException(status);
      case IStatus.CANCEL:
        throw LogHelper.getCancelException(status);
      default:
        this.log(status);
    }
  }
  
  /**
   * Reuses the status exception when it is already an OperationCanceledException. Otherwise a new
   * one is made with the status message and gets the status exception as its cause. The identity
   * check keeps initCause from being called on the reused exception with itself, which Throwable
   * rejects.
   */
  private static OperationCanceledException getCancelException(final IStatus status) {
    OperationCanceledException cancel = null;
    final Throwable ex = status.getException();
    if ((ex instanceof OperationCanceledException)) {
      cancel = ((OperationCanceledException)ex);
    } else {
      String _message = status.getMessage();
      cancel = new OperationCanceledException(_message);
    }
    if (((ex != null) && (cancel != ex))) {
      cancel.initCause(ex);
    }
    return cancel;
  }
  
  public ILog getLog() {
    return this.logHandler.getLog();
  }
  
  public String getSymbolicName() {
    return this.statusFactory.getSymbolicName();
  }
  
  /**
   * A Bundle is used directly. Any other object is replaced by its runtime class, so the helper
   * belongs to the bundle that loaded that class.
   */
  public static LogHelper create(final Object bundleObject) {
    if ((bundleObject instanceof Bundle)) {
      final Bundle bundle = ((Bundle) bundleObject);
      return new LogHelper(bundle);
    }
    Class<? extends Object> _class = bundleObject.getClass();
    return LogHelper.create(_class);
  }
  
  /**
   * FrameworkUtil.getBundle gives null for a class not loaded by an OSGi bundle, and this method
   * then returns null instead of a helper.
   */
  public static LogHelper create(final Class<?> bundleClass) {
    final Bundle bundle = FrameworkUtil.getBundle(bundleClass);
    if ((bundle != null)) {
      return new LogHelper(bundle);
    }
    return null;
  }
  
  /**
   * The conversion is done by EMF's BasicDiagnostic.toIStatus.
   */
  public static IStatus toStatus(final Diagnostic diagnostic) {
    IStatus _iStatus = BasicDiagnostic.toIStatus(diagnostic);
    return _iStatus;
  }
  
  /**
   * A diagnostic that already implements IStatus is returned as it is, and one that implements EMF
   * Diagnostic is converted. Otherwise an ERROR status is built with the factory of the bundle
   * that loaded the diagnostic's class.
   */
  public static IStatus toStatus(final Resource.Diagnostic diagnostic) {
    if ((diagnostic instanceof IStatus)) {
      return ((IStatus)diagnostic);
    }
    if ((diagnostic instanceof Diagnostic)) {
      return LogHelper.toStatus(((Diagnostic)diagnostic));
    }
    LogHelper.StatusFactory _create = LogHelper.create(diagnostic).create();
    String _message = diagnostic.getMessage();
    String _location = diagnostic.getLocation();
    int _line = diagnostic.getLine();
    int _column = diagnostic.getColumn();
    return _create.error("{0} at {1} line {2}, column {3}", _message, _location, 
      Integer.valueOf(_line), Integer.valueOf(_column), diagnostic);
  }
}
