/*
 * Runs a script file under bash as a separate process, passing caller arguments after the script
 * path; callers reach the single shared instance through get().
 */
package de.ixveza.eclipse.launcher.utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class LinuxUtils {

	private static LinuxUtils INSTANCE = new LinuxUtils();

	private LinuxUtils() {
	}
	
	public static LinuxUtils get() {
		return INSTANCE;
	}

	public Process executeScript(File scriptFile, String[] parameters) throws IOException {
		ArrayList<String> command = new ArrayList<String>();
		command.add("bash");
		command.add(scriptFile.getAbsolutePath());
		// Parameters must not be null; an empty array runs the script without arguments.
		command.addAll(Arrays.asList(parameters));

		java.lang.ProcessBuilder builder = new java.lang.ProcessBuilder(command);
		// Error output is merged into standard output, so callers read one stream.
		builder.redirectErrorStream(true);
		
		return builder.start();
	}

}
