/*
 * Starts a Task whose call always throws an IOException, to exercise the launcher's handling of
 * failing background tasks. The same Task instance is started TIMES_TO_THROW times, currently
 * once.
 */
package de.ixveza.eclipse.launcher.pages.handler;

import de.ixveza.eclipse.launcher.Launcher;

import java.io.IOException;

import javafx.concurrent.Task;

public class ExampleExceptionHandler extends SimpleActionHandler {

	private static final int TIMES_TO_THROW = 1;

	@Override
	public Object action(Launcher launcher, String id, String... parameters) throws Exception {

		Task<Void> throwExceptionTask = new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				throw new IOException("Could not reach Profiles server!");
			}
		};

		for (int i = 0; i < TIMES_TO_THROW; i++) {
			launcher.start(throwExceptionTask);
		}

		return null;
	}

}
