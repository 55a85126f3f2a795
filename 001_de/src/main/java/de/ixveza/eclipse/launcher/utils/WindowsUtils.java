package de.ixveza.eclipse.launcher.utils;

import de.ixveza.eclipse.launcher.LogManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.logging.Level;

public class WindowsUtils {
	
	private boolean nativeCodeAvailable;
	public boolean isNativeCodeAvailable() {
		return nativeCodeAvailable;
	}

	/**
	 * Create the Windows util object and register its natives.
	 * 
	 * registerNatives is invoked on the class as loaded by the system classloader.
	 * An UnsatisfiedLinkError thrown from it leaves the nativeCodeAvailable flag unset.
	 */
	private WindowsUtils() {
		try {
			// the natives are registered on the class loaded by the system classloader
			Class<?> clsWindowsUtils = ClassLoader.getSystemClassLoader().loadClass(WindowsUtils.class.getName());
			
			// The current class is passed as the argument, so natives target this copy even when
			// the system loader returned another.
			java.lang.reflect.Method m = clsWindowsUtils.getDeclaredMethod("registerNatives", Class.class);
			m.setAccessible(true);
			m.invoke(null, WindowsUtils.class);
			
			// Only reached if registerNatives returned normally.
			nativeCodeAvailable = true;
		} catch (ClassNotFoundException ex) {
			LogManager.get().log(Level.WARNING, "WindowsUtils is not available via system classloader - natives will not be available as well.");			
		} catch (InvocationTargetException ex) {
			// A missing native library leaves the flag false without logging.
			if (ex.getCause() instanceof UnsatisfiedLinkError) {
				nativeCodeAvailable = false; 
			} else {
				LogManager.get().log(Level.WARNING, "Exception while loading natives in registerNatives.", ex);
			}
		} catch (Throwable e) {
			LogManager.get().log(Level.WARNING, "Exception thrown while loading natives.", e);
		}
	}
	
	private static native void registerNatives(Class<?> c);
	
	// Lazily created singleton
	private static WindowsUtils instance;
	
	public static WindowsUtils get() {
		if (instance == null) {
			instance = new WindowsUtils(); 
		}
		return instance;
	}
	
	/**
	 * The appId is ignored.
	 */
	public void setCurrentProcessExplicitAppUserModelID(String appId) {
		// intentionally does nothing
	}
	
	public void setWindowTopMost(String windowClassName, boolean topMost) {
		SetWindowTopMost(windowClassName, topMost);
	}
	
	public void getProxyConfig(Map<String, String> proxyConfigs) {
		boolean success = GetProxyConfig(proxyConfigs);
		if(!success) {
			// The exception message is whatever the map holds under "error", possibly null.
			throw new UnsupportedOperationException(proxyConfigs.get("error"));
		}
	} 	
	
	private static native void SetWindowTopMost(String windowClassName, boolean topMost);
	private static native boolean GetProxyConfig(Map<String, String> proxyConfigs);
	
	private static native String FindJRE(boolean bJDK, boolean b64bit, String minVer, String maxVer);
	
	/**
	 * Executes a Windows cscript program and returns the associated {@link Process} instance.
	 * The error stream is merged into the standard output, which can be read via
	 * <code>Process.getInputStream</code>.
	 * 
	 * @param scriptFile the script file to execute
	 * @param parameters The parameters passed to the cscript program
	 * @return The associated {@link Process} instance.
 	 * @throws IOException
	 */
	public Process executeScript(File scriptFile, String ... parameters) throws IOException {
		final ArrayList<String> command = new ArrayList<String>();
		command.add("cscript");
		command.add("/Nologo");
		command.add(scriptFile.getAbsolutePath());
		// Parameters are passed as separate arguments, not parsed by a shell.
		command.addAll(Arrays.asList(parameters));
		
		final java.lang.ProcessBuilder builder = new java.lang.ProcessBuilder(command);
		// Merging stderr lets callers read a single stream without the process blocking on an
		// unread error buffer.
		builder.redirectErrorStream(true);
		
		return builder.start();
	}
	
	public String findJRE(boolean bJDK, boolean b64bit, String minVer, String maxVer) {
		return FindJRE(bJDK, b64bit, minVer, maxVer);
	}
}
