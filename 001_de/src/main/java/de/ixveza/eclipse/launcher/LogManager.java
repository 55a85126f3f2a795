package de.ixveza.eclipse.launcher;

import de.ixveza.eclipse.launcher.behavior.Configuration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class LogManager {
	
	private static final String CONFIGURATION_FILE = "utils/java.util.Logging.properties";
	private static final String CONFIGURATION_DEV_FILE = "utils/java.util.Logging.dev.properties";

	private String logFileName;
	private static LogManager instance;
	
	/**
	 * Runs once via get(). An existing file named by java.util.logging.config.file wins. Otherwise
	 * a classpath resource chosen by stage mode is used, and only then is logFileName set, so it
	 * stays null with an external file. Failures go to the global logger and the instance is still
	 * created.
	 */
	private LogManager() {
		try {
			URL url = null;
			String loggingConfigurationProperty = System
					.getProperty("java.util.logging.config.file");
			if (loggingConfigurationProperty != null) {
				File file = new File(loggingConfigurationProperty);
				if (file.exists()) {
					url = file.toURI().toURL();
				}
			}
			if (url == null) {
				String fileName = null;
				if (Configuration.isStageMode()) {
					fileName = CONFIGURATION_DEV_FILE;
					logFileName = "ixveza-eclipse-launcher.dev.log";
				} else {
					fileName = CONFIGURATION_FILE;
					logFileName = "ixveza-eclipse-launcher.log";
				}
				url = getClass().getResource(fileName);
				if (url == null) {
					throw new FileNotFoundException(fileName);
				}
			}
			try (InputStream in = url.openStream()) {
				java.util.logging.LogManager.getLogManager().readConfiguration(in);
			}
			log(Level.INFO, "Using logging configuration: {0}", url
					.toExternalForm());
		} catch (Exception e) {
			Logger.getGlobal().log(Level.SEVERE,
					"Loading java.util.Logging properties failed.", e);
		}
	}

	/**
	 * Creation happens under the class lock, so concurrent first calls build only one instance.
	 */
	public static LogManager get() {
		synchronized (LogManager.class) {
			if (instance == null ) {
				instance = new LogManager();
			}
		}
		return instance;
	}

    private void setSource(LogRecord logRecord)
    {
        // Try to figure out the source class and method
        StackTraceElement[] stack;
        // The first frame that is neither in this class nor a method named log is taken as the
        // caller. If none matches, the source class stays unset.
        stack = new Throwable().getStackTrace();
        Collection<String> ignore = Arrays.asList( new String [] { LogManager.class.getName() } );

        for (StackTraceElement fr : stack)
        {
            String cn = fr.getClassName();
            if ( !ignore.contains(cn) && !fr.getMethodName().equals("log"))
            {
               logRecord.setSourceClassName(cn);
               logRecord.setSourceMethodName(fr.getMethodName()); 
               break;
            }
        }

    }    
	
	/**
	 * Logs the following message with the given log level. The first occurrence
	 * of a {@link Throwable} will be logged as the stack trace of the record.
	 * All parameters, including that {@link Throwable}, will be used as
	 * message parameters.
	 * 
	 * @param level
	 * @param message
	 * @param parameters
	 */
	public void log(Level level, String message, Object... parameters) {
		final Throwable thrown = findThrowable(parameters);
		final LogRecord logRecord = new ThreadAwareLogRecord(level, message);
		setSource( logRecord );
		String className = logRecord.getSourceClassName();
		// For example "a.B$1" becomes "a.B", so the record uses the logger and resource bundle of
		// the outer class.
		if (className.contains("$")) {
			// strip off anonymous class suffix for localization
			className = className.substring(0, className.indexOf("$"));
		}
		Logger localizedLogger = Logger.getLogger(className);
		logRecord.setThrown(thrown);
		logRecord.setLoggerName(localizedLogger.getName());
		logRecord.setResourceBundle(localizedLogger.getResourceBundle());
		// Parameters are set only when present, so formatMessage returns a parameterless message
		// unchanged. A Throwable found above stays among the parameters as well.
		if (parameters != null && parameters.length > 0) {
			logRecord.setParameters(parameters);
		}
		localizedLogger.log(logRecord);
	}

	public Logger getLogger(String name) {
		return Logger.getLogger(name);
	}

	/**
	 * Returns the first Throwable among the parameters, or null when there is none or the array is
	 * null or empty.
	 */
	public Throwable findThrowable(Object... parameters) {
		// find first Throwable instance
		if (parameters != null && parameters.length > 0) {
			for (Object object : parameters) {
				if (object instanceof Throwable) {
					return ((Throwable) object);
				}
			}
		}
		return null;
	}

	public String getLogFileName() {
		return logFileName;
	}

	static public class ThreadAwareLogRecord extends LogRecord {

		private ThreadAwareLogRecord(Level level, String msg) {
			this(level, msg, Thread.currentThread());
		}
		
		private ThreadAwareLogRecord(Level level, String msg, Thread thread) {
			super(level, msg);
			recordThread(thread);
			if (first) {
				first = false;
				Class<?> formatterClass = ThreadLogFormatter.class;
				Class<?> logRecordClass = ThreadAwareLogRecord.class;
				System.out.println(formatterClass.getClassLoader());
				System.out.println(logRecordClass.getClassLoader());
			}
		}
		
		private static boolean first = true;
	
		private String threadName;

		protected void recordThread(Thread thread) {
			long tid = thread.getId();
			// Thread ids that fit in 32 bits are stored as they are, so 17 stays 17. A larger id
			// such as 0x100000000 would be cut by the int cast, so the thread's hash code is used
			// instead.
			if ((tid & ~0xffffffffL) == 0L) {
				setThreadID((int) tid);
			} else {
				// HACK ALERT! We need a uniform way of doing this
				setThreadID(thread.hashCode());
			}
			setThreadName(thread.getName());
		}
	
		public void setThreadName(String threadName) {
			this.threadName = threadName;
		}
	
		public String getThreadName() {
			return threadName;
		}
	
	}

	/**
	 * Formatter that supports logging the originating Thread name of a
	 * logged {@link LogRecord}, if it is a {@link ThreadAwareLogRecord}.
	 * <p>
	 * The pattern used to format a record is defined as a {@link MessageFormat} as 
	 * follows
	 * <ul>
	 * <li> {0} = timestamp</li>
	 * <li> {1} = thread name</li>
	 * <li> {2} = source class and method, or logger name</li>
	 * <li> {3} = logger name</li>
	 * <li> {4} = localized level name</li>
	 * <li> {5} = formatted message</li>
	 * <li> {6} = stack trace of the thrown {@link Throwable}, if any</li>
	 * </ul>
	 * 
	 * The pattern is read from the logging property named after this
	 * {@link LogManager} class with the suffix ".format", for example:
	 * <pre>{0,date}[{1}] {3} {4} {5} {6}
	 * </pre>
	 */
	static public class ThreadLogFormatter extends Formatter {
		
		private final MessageFormat format;
		/** Cache of "now" as passed to the formatter */
		private final Date timestamp = new Date ();
		private Formatter delegate;
	
		public ThreadLogFormatter() {
			// The pattern is read from the property "<this LogManager class name>.format" in the
			// active logging configuration.
			String pattern = java.util.logging.LogManager.getLogManager().getProperty(LogManager.class.getName() + ".format");
			format = new MessageFormat (pattern);
		}
		
		/*
		 * Constructor for use as delegate instance 
		 */
		ThreadLogFormatter(boolean isDelegate) {
			// The delegate points at itself, so it always formats directly and never looks for a
			// further delegate.
			this();
			delegate = this;
		}
		
		/* (non-Javadoc)
		 * @see java.util.logging.Formatter#format(java.util.logging.LogRecord)
		 */
		@Override
		public synchronized String format(LogRecord record) {
			// Synchronized because delegate is set lazily here and doFormat reuses the single
			// timestamp Date. A record from another class loader is not an instance of this
			// loader's ThreadAwareLogRecord, so its thread name would be lost. Records from the
			// bootstrap loader leave delegate null, and the check repeats on each call.
			if (delegate == null) {
				// the record may come from another ClassLoader, hence use a
				// delegate Formatter from the record's ClassLoader
				Class<?> cls = record.getClass();
				ClassLoader classLoader = cls.getClassLoader();
				if (classLoader != null) {
					try {
						// use same ClassLoader, reflectively to load same class
						Class<?> formatterClass = classLoader.loadClass(getClass().getName());
						if (formatterClass == getClass()) {
							// same class!
							delegate = this;
						} else {
							// get dummy constructor that indicates creation as
							// delegate Formatter, then create it from the record's 
							// ClassLoader
							Constructor<?> constructor = formatterClass.getDeclaredConstructor(boolean.class);
							constructor.setAccessible(true);
							delegate = (Formatter) constructor.newInstance(Boolean.TRUE);
						}
					} catch ( Exception e ) {
						delegate = this;
						LogManager.get().log(
								Level.CONFIG, 
								"Unable to create delegate formatter for Thread info logging, falling back to default - Thread info might be lost.", 
								e
						);
					}
				}
			}
			if (delegate != null && delegate != this) {
				return delegate.format(record);
			} else {
				return doFormat(record);
			}
		}
		
		private String doFormat(LogRecord record) {
	
			String thread;

			timestamp.setTime (record.getMillis ());
	
			if (record instanceof ThreadAwareLogRecord) {
				ThreadAwareLogRecord declaredRecord = (ThreadAwareLogRecord) record;
				thread = declaredRecord.getThreadName();
			} else {
				thread = Thread.currentThread().getName();
			}
	
			String source;
			// Source is "class method" when the caller was found, for example "a.B run", and
			// otherwise the logger name.
			if (record.getSourceClassName() != null) {
				source = record.getSourceClassName();
				if (record.getSourceMethodName() != null) {
					source += ' ' + record.getSourceMethodName();
				}
			} else {
				source = record.getLoggerName();
			}
	
			String message = formatMessage(record);
			String throwable = "";
	
			// The stack trace starts with a line break, so {6} begins on its own line after the
			// message. Without a Throwable, {6} is empty.
			if (record.getThrown() != null) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				pw.println();
				record.getThrown().printStackTrace(pw);
				pw.close();
				throwable = sw.toString();
			}
	
			return format.format(new Object [] {
					timestamp,
					thread,
					source,
					record.getLoggerName(),
					record.getLevel().getLocalizedName (),
					message,
					throwable
			});
		}
	}

}
