/*
 * Runs an action by creating an empty anonymous ProfileMigration through findProfilesMigrator, and
 * always returns null.
 */
package de.ixveza.eclipse.launcher.server;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.pages.handler.SimpleActionHandler;

public class ConnectToServerHandler extends SimpleActionHandler {

	@Override
	public Object action(Launcher launcher, String id, String... parameters) throws Exception {

		String externalProfilesStore = "https://xxx";

		findProfilesMigrator();

		return null;
	}

	/**
	 * Each call returns a new instance.
	 */
	private ProfileMigration findProfilesMigrator() {
		return new ProfileMigration() {

		};
	}

}
