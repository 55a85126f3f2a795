/*
 * Measures elapsed time with System.nanoTime and logs it in milliseconds at INFO. The constructor
 * starts timing, and close stops and logs, so try-with-resources times its block.
 */
package de.ixveza.eclipse.launcher.utils;

import de.ixveza.eclipse.launcher.LogManager;

import java.util.logging.Level;

public class StopWatch implements AutoCloseable {
	
	private long startedNS;
	private long stoppedNS;
	private String name;

	public StopWatch() {
		this(null);
	}

	public StopWatch(String name) {
		this.name = name;
		start();
	}

	public void start() {
		this.startedNS = System.nanoTime();
	}

	public void stop() {
		this.stoppedNS = System.nanoTime();
	}

	public void log() {
		String message;
		if (this.name != null) {
			message = "{0} took {1} ms.";
		} else {
			message = "Took {1} ms.";
		}

		// Truncates toward zero: 250,900,000 ns elapsed logs as 250 ms.
		long durationMS = (stopped() - startedNS) / 1000000L;
		LogManager.get().log(Level.INFO, message, this.name, durationMS);
	}

	public long stopped() {
		return stoppedNS > 0L ? stoppedNS : System.nanoTime();
	}

	@Override
	public void close(){
		stop();
		log();
	}
}
