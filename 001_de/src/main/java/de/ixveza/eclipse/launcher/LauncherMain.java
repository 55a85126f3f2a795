package de.ixveza.eclipse.launcher;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;

public class LauncherMain {

	/**
	 * This is the main entry point of the application. It invokes the actual
	 * launcher via reflection, falling back to the JavaFX main class if that fails.
	 * 
	 * @param arguments
	 *            The command line arguments.
	 * @throws java.lang.Throwable
	 */
	public static void main(String[] arguments) throws Throwable {
		// The direct start is tried first. Any Throwable, including one thrown by the launcher's
		// own main, switches to the JavaFX main class, which is meant to amend the class path.
		try {
			// first try to start the launcher directly
			invokeMain( "de.ixveza.eclipse.launcher.Launcher", arguments );
		}
		catch (Throwable t) {
			String mainClass = "com.javafx.main.Main";
			LogManager.get().log(Level.INFO, "Launching directly failed, now calling {0} to amend class path with JavaFX.", mainClass);
			try {
				// try again using JavaFX main class
				invokeMain( mainClass, arguments );
			}
			catch (Throwable t2) {
				LogManager.get().log(Level.SEVERE, "Direct launch failed: {0}", t);
				LogManager.get().log(Level.SEVERE, "Unable to start application: {0}", t2);
				// Only a failure of the second attempt reaches the caller; the first Throwable is
				// logged above.
				throw t2;
			}
		}
	}

	/**
	 * Starts the general JavaFX application with the given main class.
	 * @param mainClassName
	 * @param arguments
	 * @throws ClassNotFoundException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 * @throws NoSuchMethodException
	 */
	private static void invokeMain( String mainClassName, String[] arguments ) throws ClassNotFoundException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		ClassLoader cl;
		// sun.misc.Launcher exists only up to Java 8, so newer runtimes throw here and use the
		// fallback below. The main class is started once, after the class loader is chosen.
		try {
			// use the class loader of sun.misc.Launcher, obtained reflectively
			Class<?> launcher = Class.forName("sun.misc.Launcher");
			Method getClassLoader = launcher.getMethod("getClassLoader");
			Object launcherInstance = launcher.newInstance();
			cl = (ClassLoader) getClassLoader.invoke(launcherInstance);
		} catch (Throwable t) {
			// on any problem fall back to the class loader of this class
			LogManager.get().log(Level.WARNING, "Failed to use sun.misc.Launcher - falling back to system class loader.");
			cl = LauncherMain.class.getClassLoader();
		}
		launchMain( mainClassName, arguments, cl );
	}

	/**
	 * Starts the general JavaFX application with the given main class using the given
	 * command line arguments and the given class loader.
	 * @param mainClassName
	 * @param arguments
	 * @param classLoader
	 * @throws ClassNotFoundException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 * @throws NoSuchMethodException
	 */
	private static void launchMain(String mainClassName, String[] arguments, ClassLoader classLoader)
			throws ClassNotFoundException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		Class<?> main = classLoader.loadClass(mainClassName);
		Method mainMethod = main.getMethod("main", new Class[] { String[].class });
		// The array is wrapped in Object[] so it is passed as the single String[] parameter rather
		// than spread as separate arguments.
		mainMethod.invoke(null, new Object[] { arguments });
	}

}
