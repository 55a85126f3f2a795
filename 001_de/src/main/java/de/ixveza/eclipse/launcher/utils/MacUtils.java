package de.ixveza.eclipse.launcher.utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class MacUtils {
	
	private static MacUtils INSTANCE = new MacUtils();
	
	private MacUtils() {
	}
	
	public static MacUtils get() {
		return INSTANCE;
	}
	
	public java.lang.Process executeScript(File scriptFile, String[] parameters) throws IOException {
		ArrayList<String> command = new ArrayList<>();
		// Running through bash means the script needs no execute permission.
		command.add("bash");
		command.add(scriptFile.getAbsolutePath());
		command.addAll(Arrays.asList(parameters));
		
		java.lang.ProcessBuilder builder = new java.lang.ProcessBuilder(command);
		// Error output is merged into standard output, so the caller reads a single stream.
		builder.redirectErrorStream(true);
		
		return builder.start();
	}
	
}
