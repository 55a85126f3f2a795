/*
 * Connects the generic EventBus to the application: task starts and log records are both passed to
 * ApplicationInterface. Tasks are started with false as the second argument.
 */
package de.ixveza.eclipse.launcher;

import de.ixveza.eclipse.launcher.events.EventBus;

import java.util.logging.Level;

public class LauncherEventBus extends EventBus {

	private final ApplicationInterface application;

	public LauncherEventBus(ApplicationInterface application) {
		this.application = application;
	}

	@Override
	protected void start(Runnable runnable) {
		application.start(runnable, false);
	}

	@Override
	protected void log(Level level, String message, Throwable ex) {
		application.log(level, message, ex);
	}

}
