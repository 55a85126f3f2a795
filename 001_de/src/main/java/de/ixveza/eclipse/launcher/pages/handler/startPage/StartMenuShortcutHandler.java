/*
 * Creates or removes a start menu shortcut for the profile, depending on the second parameter, as
 * a job that refreshes the page when it finishes. Any other value, or a missing one, does nothing;
 * null is always returned.
 */
package de.ixveza.eclipse.launcher.pages.handler.startPage;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.pages.StartPage;
import de.ixveza.eclipse.launcher.pages.handler.ProfileActionHandler;

public class StartMenuShortcutHandler extends ProfileActionHandler<StartPage> {

	@Override
	protected Object action(final Profile profile, final StartPage page, final String id, final String... parameters) throws Exception {
		final Launcher launcher = page.getLauncher();
		// The action is taken from the second parameter; the first is not read here.
		if (parameters.length > 1) {
			final String action = parameters[1];
			if ("create".equals(action)) {
				launcher.getJobManager().start(new Runnable() {

					@Override
					public void run() {
						launcher.getLauncherSetup().createStartmenuShortcut(profile);
						page.refresh();
					}
				});

			} else if ("remove".equals(action)) {
				launcher.getJobManager().start(new Runnable() {
					@Override
					public void run() {
						launcher.getLauncherSetup().removeStartmenuShortcut(profile);
						page.refresh();
					}
				});

			}
		}

		return null;
	}

}
