/*
 * Creates a desktop shortcut for the selected profile as a background job.
 */
package de.ixveza.eclipse.launcher.pages.handler.startPage;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.pages.StartPage;
import de.ixveza.eclipse.launcher.pages.handler.ProfileActionHandler;

/**
 * User clicked to create an desktop icon.
 */
public class DesktopIconHandler extends ProfileActionHandler<StartPage> {
	@Override
	protected Object action(final Profile profile, final StartPage page, String action, String... values) throws Exception {
		final Launcher launcher = page.getLauncher();

		// The job is only started here, so the handler returns null at once without waiting for
		// the shortcut to exist.
		launcher.getJobManager().start(new Runnable() {

			@Override
			public void run() {
				launcher.getLauncherSetup().createProfileDesktopShortcut(profile);
			}
		});

		return null;
	}
}
