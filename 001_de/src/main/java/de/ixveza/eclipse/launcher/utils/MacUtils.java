/*
 * Singleton helpers for macOS that start external processes: running a bash script with arguments,
 * and asking the system java_home tool for a matching JDK location.
 */
package de.ixveza.eclipse.launcher.utils;

import de.ixveza.eclipse.launcher.LogManager;
import de.ixveza.eclipse.launcher.utils.p2.OSGiVersion;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;

public class MacUtils {
	
	private static MacUtils INSTANCE = new MacUtils();
	
	private MacUtils() {
	}
	
	public static MacUtils get() {
		return INSTANCE;
	}
	
	public java.lang.Process executeScript(File scriptFile, String[] parameters) throws IOException {
		ArrayList<String> command = new ArrayList<>();
		command.add("bash");
		command.add(scriptFile.getAbsolutePath());
		command.addAll(Arrays.asList(parameters));
		
		java.lang.ProcessBuilder builder = new java.lang.ProcessBuilder(command);
		// Error output is merged into standard output, so the caller reads a single stream from
		// the returned process.
		builder.redirectErrorStream(true);
		
		return builder.start();
	}
	
	/**
	 * Asks /usr/libexec/java_home for a Java home of at least minVersion (major.minor, e.g. "1.8+")
	 * and the given architecture (x86_64 or i386). Returns null when there is none or the tool fails.
	 */
	public String javaHome(OSGiVersion minVersion, boolean is64bit) {
		ArrayList<String> command = new ArrayList<>(Arrays.asList("/usr/libexec/java_home", "-a", is64bit ? "x86_64" : "i386"));
		if (minVersion != null) {
			command.add("-v");
			// Only major and minor are used, so version 1.8.0 becomes "-v 1.8+", meaning 1.8 or
			// newer.
			command.add(minVersion.getMajor() + "." + minVersion.getMinor() + "+");
		}
		try {
			java.lang.Process process = new java.lang.ProcessBuilder(command).start();
			String home;
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				// Only the first output line is taken as the home path.
				home = reader.readLine();
			}
			// The result counts only if the tool exited with 0 and printed a non-blank line, which
			// is then trimmed.
			return process.waitFor() == 0 && home != null && !home.trim().isEmpty() ? home.trim() : null;
		} catch (IOException | InterruptedException e) {
			LogManager.get().log(Level.WARNING, "Failed to run java_home", e);
			return null;
		}
	}
	
}
