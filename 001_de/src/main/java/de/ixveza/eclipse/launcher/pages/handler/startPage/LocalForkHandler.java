/*
 * Creates a local fork of the given profile only if it is private or has the package category; any
 * other profile is logged as severe and false is returned. A null profile does nothing and returns
 * true.
 */
package de.ixveza.eclipse.launcher.pages.handler.startPage;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.pages.StartPage;
import de.ixveza.eclipse.launcher.pages.handler.ProfileActionHandler;

import java.util.logging.Level;

public class LocalForkHandler extends ProfileActionHandler<StartPage> {

	@Override
	protected Object action(final Profile profile, final StartPage page, final String id, final String... parameters) throws Exception {
		if (profile != null) {
			Launcher launcher = page.getLauncher();
			if (!profile.isPrivate() && !profile.hasCategory("package")) {
				launcher.log(Level.SEVERE, "Could not create a local fork of profile {} since it is only allowed to create local forks of private profiles.",
						profile.getId());
				return false;
			}
			launcher.createLocalFork(profile);
		}
		return true;
	}

}
