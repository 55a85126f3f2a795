/*
 * Entry point that decides whether this JVM becomes the launcher or hands its request to an
 * already running launcher process. main installs a process-wide uncaught-exception handler,
 * parses the program arguments into a Configuration, then asks a SingleProcessInstance whether
 * another instance takes the request. If it does, the launcher protocol handler runs, this process
 * shuts down and exits; otherwise the Launcher class is started reflectively and the call blocks.
 * The Launcher later reaches the HTTP listener and shutdown through this object, and once
 * getSingleLauncherProcessInstance has created the launcher instance, it replaces the base
 * instance in getSingleProcessInstance and shutdown.
 */
package de.ixveza.eclipse.launcher.behavior;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.communication.HTTPListener;
import de.ixveza.eclipse.launcher.utils.BuildModeConfiguration;
import de.ixveza.eclipse.launcher.utils.LogManager;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SingleProcessManagement {
	public final static Logger LOGGER = LogManager.get().getLogger(SingleProcessManagement.class.getName());

	public static void main(String[] args) {
		// Installed before anything else so that an exception escaping construction or launch on
		// the main thread is also logged.
		initDefaultUncaughtExceptionHandler();
		SingleProcessManagement processManagement = new SingleProcessManagement(args);
		processManagement.runSingleApplicationInstance();

	}

	/**
	 * Set a Thread Dump Handler, to log all exceptions that are thrown in any
	 * Thread.
	 */
	public static void initDefaultUncaughtExceptionHandler() {
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				String threadName = t == null ? "<unknown>" : t.getName();
				// If logging itself throws, both the original error and the logging error are
				// printed to stderr so neither is lost.
				try {
					LOGGER.log(Level.SEVERE, "Uncaught exception in thread " + threadName, e);
				} catch (Throwable logError) {
					System.err.println("Uncaught exception in thread " + threadName);
					e.printStackTrace();
					logError.printStackTrace();
				}
			}
		});
	}

	/**
	 * Created once in runSingleApplicationInstance; the launcher instance below is built lazily on
	 * top of it.
	 */
	protected SingleProcessInstance singleProcessInstance;
	protected LauncherProcessInstance launcherProcessInstance;
	private Configuration config;

	public SingleProcessManagement(String[] arguments) {
		initConfig(arguments);
	}

	protected void initConfig(String[] arguments) {
		List<String> argList = Arrays.asList(arguments);
		LOGGER.info("Application started via main" + argList + " method.");
		logJvmArguments();
		// Only checked when assertions are enabled; initConfig must run once per object.
		assert config == null : "There should not be a Configuration yet.";
		this.config = new Configuration();
		config.processProgramArguments(true, argList);
	}

	/**
	 * Logs the JVM options as a quoted list, e.g. ["-Xmx1g", "-ea"]; catching Throwable keeps a
	 * failure to read them from stopping startup.
	 */
	private void logJvmArguments() {
		try {
			RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
			List<String> jvmArguments = runtimeMxBean.getInputArguments();
			StringBuilder bldr = new StringBuilder("[");
			for (String arg : jvmArguments) {
				// A length above 1 means an element follows the opening bracket, so every element
				// except the first gets a separator.
				if (bldr.length() > 1) {
					bldr.append(", ");
				}
				bldr.append("\"").append(arg).append("\"");
			}
			bldr.append("]");
			LOGGER.info("Passed JVM options: " + bldr.toString());
		} catch (Throwable t) {
			LOGGER.log(Level.INFO, "Failed to read JVM options", t);
		}
	}

	public void runSingleApplicationInstance() {
		// Debug mode takes precedence; the non-production message is logged only when debug is
		// off.
		if (config.isDebug()) {
			Launcher.LOGGER.info("Starting in debug mode.");
		} else if (!BuildModeConfiguration.getBuildMode().equals(BuildModeConfiguration.BuildMode.PRODUCTION)) {
			Launcher.LOGGER.info("Starting not in production mode.");
		}

		assert singleProcessInstance == null : "There should not be a SingleProcessInstance yet.";
		this.singleProcessInstance = new SingleProcessInstance(config);

		// detect and handled potential ongoing launcher process
		if (singleProcessInstance.triggerSingleProcessInstance()) {
			// we completely handled the launch request, so we can
			// leave here.
			new LauncherProtocolHandler().execute(config);

			// The finally block ends the JVM with status 0 whether shutdown succeeds or its
			// failure has just been logged.
			try {
				shutdown();
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "Failed to shutdown properly", ex);
				return;
			} finally {
				System.exit(0);
			}
			return;
		}
		// if no other application instance is currently running
		// we start the launcher's application via the JavaFX
		// launch method

		// this method hangs (until the application exits)
		LOGGER.finest("Invoking JavaFX launch method.");
		runLauncher();
	}

	/**
	 * Runs the Launcher application using JavaFX.
	 *
	 * <p>
	 * {@link Launcher#main(SingleProcessManagement)} is the launch point,
	 * invoked via reflection.
	 * </p>
	 */
	private void runLauncher() {
		// Looks up the static main(SingleProcessManagement) and calls it with a null receiver; a
		// lookup failure or an exception thrown inside main is logged, not rethrown.
		try {
			// use Class.forName() to avoid immediate class definition
			Class<?> launcherClass = Class.forName("de.ixveza.eclipse.launcher.Launcher");
			launcherClass.getMethod("main", SingleProcessManagement.class).invoke(null, this);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Could not start Launcher application via reflection", e);
		}
	}

	/**
	 * Returns the {@link LauncherProcessInstance}, creating it on first access.
	 */
	public LauncherProcessInstance getSingleLauncherProcessInstance() {
		// Needs runSingleApplicationInstance to have run first, otherwise a null base instance is
		// wrapped.
		if (this.launcherProcessInstance == null) {
			this.launcherProcessInstance = new LauncherProcessInstance(singleProcessInstance);
		}
		return launcherProcessInstance;
	}

	public SingleProcessInstance getSingleProcessInstance() {
		// Once the launcher instance exists, it is returned in place of the base instance.
		if (launcherProcessInstance != null) {
			return launcherProcessInstance;
		}
		return singleProcessInstance;
	}

	public Configuration getProcessConfiguration() {
		return this.config;
	}

	public void activateFullFeatures() {
		// Forces creation of the launcher instance, as does getHttpListener.
		getSingleLauncherProcessInstance().getHttpListener().activateFullFeatures();
	}

	public HTTPListener getHttpListener() {
		return getSingleLauncherProcessInstance().getHttpListener();
	}

	public void shutdown() throws IOException {
		// Only valid after runSingleApplicationInstance, since singleProcessInstance is null
		// before that.
		if (launcherProcessInstance != null) {
			launcherProcessInstance.shutdown();
		} else {
			singleProcessInstance.shutdown();
		}
	}
}
