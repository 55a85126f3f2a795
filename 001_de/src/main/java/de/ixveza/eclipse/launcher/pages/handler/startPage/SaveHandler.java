/*
 * Starts the export task for the given profile and returns null; with no profile it does nothing
 * and returns true, so the return value tells the two cases apart.
 */
package de.ixveza.eclipse.launcher.pages.handler.startPage;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.pages.StartPage;
import de.ixveza.eclipse.launcher.pages.handler.ProfileActionHandler;

public class SaveHandler extends ProfileActionHandler<StartPage> {

	@Override
	protected Object action(final Profile profile, final StartPage page, final String id, final String... parameters) throws Exception {
		if (profile != null) {
			Launcher launcher = page.getLauncher();
			launcher.createExportProfileTask(profile);
			return null;
		} else {
			return true;
		}
	}

}
