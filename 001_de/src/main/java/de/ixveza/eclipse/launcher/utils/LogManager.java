/*
 * Wraps java.util.logging in a lazily created singleton that loads a logging configuration and
 * builds records naming their calling class, method and thread. On the first get, the constructor
 * takes the file named by the java.util.logging.config.file property if it exists. Otherwise it
 * takes a dev or production resource chosen by build mode, and feeds the result to the platform
 * LogManager. log then finds the first caller outside this class, routes the record to the logger
 * of that caller's outermost class, and attaches any Throwable parameter. ThreadLogFormatter
 * renders these records with the thread name they captured.
 */
package de.ixveza.eclipse.launcher.utils;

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
import java.util.Locale;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class LogManager {
	
	private static final String CONFIGURATION_FILE = "java.util.Logging.properties";
	private static final String CONFIGURATION_DEV_FILE = "java.util.Logging.dev.properties";

	private static LogManager instance;
	
	private String logFileName;

	private LogManager() {
		try {
			// a logging configuration file given by system property takes precedence
			URL resource = null;
			String loggingConfigurationProperty = System.getProperty("java.util.logging.config.file");
			if (loggingConfigurationProperty != null) {
				File loggingConfigurationFile = new File(loggingConfigurationProperty);
				if (loggingConfigurationFile.exists()) {
					// When this file is used, the branch below is skipped and logFileName stays
					// null.
					resource = loggingConfigurationFile.toURI().toURL();
				}
			}

			if (resource == null) {
				// determine configuration and log file name
				// - .dev for the STAGE and DEV_STAGE modes
				// - default one for other ones (production)
				String configurationFileName = null;
				if (BuildModeConfiguration.getBuildMode().equals(BuildModeConfiguration.BuildMode.STAGE)) {
					configurationFileName = CONFIGURATION_DEV_FILE;
					logFileName = "ixveza-eclipse-launcher.dev.log";
				} else if (BuildModeConfiguration.getBuildMode().equals(BuildModeConfiguration.BuildMode.DEV_STAGE)) {
					configurationFileName = CONFIGURATION_DEV_FILE;
					logFileName = "ixveza-eclipse-launcher.dev.log";
				} else {
					configurationFileName = CONFIGURATION_FILE;
					logFileName = "ixveza-eclipse-launcher.log";
				}

				// The name is relative, so the resource is looked up in this class's package.
				resource = getClass().getResource(configurationFileName);
				if (resource == null) {
					throw new FileNotFoundException(configurationFileName);
				}
			}

			try (InputStream configurationStream = resource.openStream()) {
				javaLogManager.readConfiguration(configurationStream);
			}
			log(Level.INFO, "Using logging configuration: {0}", resource.toExternalForm());
		} catch (Exception e) {
			// Any failure, including the FileNotFoundException above, is only reported to the
			// global logger, so the singleton is still created.
			Logger.getGlobal().log(Level.SEVERE, "Loading java.util.Logging properties failed.", e);
		}

	}

	public static LogManager get() {
		// Creating the instance under the class lock means concurrent first callers build and
		// configure only one instance.
		synchronized (LogManager.class) {
			if (instance == null) {
				instance = new LogManager();
			}
		}
		return instance;
	}

	public static class ThreadAwareLogRecord extends LogRecord {

		private ThreadAwareLogRecord(Level level, String msg) {
			this(level, msg, Thread.currentThread());
		}

		private ThreadAwareLogRecord(Level level, String msg, Thread thread) {
			super(level, msg);
			recordThread(thread);
		}

		protected void recordThread(Thread thread) {
			final long tid = thread.getId();
			// IDs whose upper 32 bits are zero fit the int field and are kept, so 42 stays 42. A
			// larger ID such as 4294967301 is replaced by the thread's hash code.
			setThreadID((tid & 0xFFFFFFFF00000000L) == 0 ? (int) tid : thread.hashCode());
			String name = thread.getName();
			setThreadName(name);
		}

		private String threadName;

		public void setThreadName(String threadName) {
			this.threadName = threadName;
		}

		public String getThreadName() {
			return threadName;
		}

	}

	public static class ThreadLogFormatter extends Formatter {

		private final MessageFormat format;
		private final Date timestamp = new Date();

		private Formatter delegate;

		public ThreadLogFormatter() {
			// The pattern is read from the property named after the outer class plus .format in
			// the configuration loaded by the constructor.
			String formatPattern = java.util.logging.LogManager.getLogManager()
					.getProperty(LogManager.class.getName() + ".format");
			this.format = new MessageFormat(formatPattern, Locale.ENGLISH);
		}

		/**
		 * Constructor for initialization of delegate formatter.
		 */
		ThreadLogFormatter(boolean internal) {
			this();
			// NOP to prevent infinite recursion in createDelegate()
			this.delegate = this;
		}

		/**
		 * Synchronized because the delegate is set lazily and doFormat reuses one shared Date. If
		 * createDelegate returns null, the delegate stays unset, so this instance formats the
		 * record and the lookup is retried on the next call.
		 */
		@Override
		public synchronized String format(LogRecord record) {
			if (delegate == null) {
				delegate = createDelegate(record);
			}
			if (delegate != null && delegate != this) {
				return delegate.format(record);
			}
			return doFormat(record);
		}

		/**
		 * Create a delegate formatter with the class loader of the log record
		 * class. The delegate is created on the first format() call and
		 * formats all subsequent requests.
		 */
		private Formatter createDelegate(LogRecord record) {
			ClassLoader recordClassLoader = record.getClass().getClassLoader();
			if (recordClassLoader == null) {
				// bootstrap class loader, don't know how to create class
				return null;
			}
			try {
				// Loading this class through the record's loader yields the copy whose
				// ThreadAwareLogRecord type matches the record, so the instanceof check in
				// doFormat can succeed. A different copy is built through the package-private
				// boolean constructor, which makes it format by itself.
				Class<?> userFormatter = recordClassLoader.loadClass(getClass().getName());
				if (userFormatter == getClass()) {
					// avoid stack overflow in error case
					return this;
				}
				Constructor<?> constructor = userFormatter.getDeclaredConstructor(boolean.class);
				constructor.setAccessible(true);
				return (Formatter) constructor.newInstance(true);
			} catch (Exception e) {
				get().log(Level.CONFIG, "Unable to create delegate formatter for Thread info logging, falling back to default - Thread info might be lost.", e);
				return this;
			}
		}

		/**
		 * Format log record into human readable form.
		 */
		private String doFormat(LogRecord record) {
			timestamp.setTime(record.getMillis());

			String thread;
			if (record instanceof ThreadAwareLogRecord) {
				final ThreadAwareLogRecord threadRecord = (ThreadAwareLogRecord) record;
				thread = threadRecord.getThreadName();
			} else {
				// Other records carry no thread name, so the name of the thread running the
				// formatter is used, which need not be the thread that logged.
				thread = Thread.currentThread().getName();
			}

			// source class and method name if known, otherwise the logger name
			String source;
			if (record.getSourceClassName() != null) {
				source = record.getSourceClassName();
				if (record.getSourceMethodName() != null) {
					source = source + " " + record.getSourceMethodName();
				}
			} else {
				source = record.getLoggerName();
			}
			String message = formatMessage(record);
			String throwable = "";
			if (record.getThrown() != null) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				pw.println();
				record.getThrown().printStackTrace(pw);
				pw.close();
				throwable = sw.toString();
			}
			// time, thread, source, logger, level, message, throwable
			return format.format(new Object[] { timestamp, thread, source, record.getLoggerName(), record.getLevel().getName(), message, throwable });
		}
	}

	private void setSource(LogRecord record) {
		Collection<String> ignoredClassNames = Arrays.asList(new String[] { getClass().getName() });
		Throwable thrower = new Throwable();
		for (StackTraceElement frame : thrower.getStackTrace()) {
			String className = frame.getClassName();
			// This skips frames of this class and of any method named log, so the first remaining
			// frame, the code that called log, becomes the source.
			if (ignoredClassNames.contains(className) || "log".equals(frame.getMethodName())) {
				continue;
			}
			record.setSourceClassName(className);
			record.setSourceMethodName(frame.getMethodName());
			break;
		}
	}

	public void log(Level level, String message, Object... parameters) {
		Throwable e = findThrowable(parameters);
		// ThreadAwareLogRecord carries the thread name for the custom
		// ThreadLogFormatter
		final LogRecord record = new ThreadAwareLogRecord(level, message);
		setSource(record);
		// determine the logger based on the outermost source class
		String sourceClassName = record.getSourceClassName();
		// Nested and anonymous classes share their outer class's logger; for example, a.B$1 logs
		// to a.B.
		if (sourceClassName.contains("$")) {
			sourceClassName = sourceClassName.substring(0, sourceClassName.indexOf("$"));
		}
		Logger dynamicLogger = Logger.getLogger(sourceClassName);
		record.setThrown(e);
		record.setLoggerName(dynamicLogger.getName());
		record.setResourceBundle(dynamicLogger.getResourceBundle());
		// The Throwable found above also stays among the parameters, and an empty array leaves the
		// record without parameters.
		if (parameters != null && parameters.length > 0) {
			record.setParameters(parameters);
		}
		dynamicLogger.log(record);
	}

	public Logger getLogger(String name) {
		return Logger.getLogger(name);
	}

	/**
	 * Returns the first Throwable among the parameters, or null when the array is null, empty or
	 * holds none.
	 */
	public Throwable findThrowable(Object... parameters) {
		if (parameters != null && parameters.length > 0) {
			for (Object parameter : parameters) {
				if (parameter instanceof Throwable) {
					return (Throwable) parameter;
				}
			}
		}
		return null;
	}

	/**
	 * Although this field is declared last, its initializer runs before the constructor body, so
	 * readConfiguration there already has the platform manager.
	 */
	private final java.util.logging.LogManager javaLogManager = java.util.logging.LogManager.getLogManager();

	public String getLogFileName() {
		return logFileName;
	}

}
