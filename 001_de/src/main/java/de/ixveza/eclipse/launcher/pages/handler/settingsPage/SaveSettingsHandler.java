package de.ixveza.eclipse.launcher.pages.handler.settingsPage;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.model.Model;
import de.ixveza.eclipse.launcher.pages.Page;
import de.ixveza.eclipse.launcher.pages.handler.SimpleActionHandler;

/**
 * User clicked save settings
 */
public class SaveSettingsHandler extends SimpleActionHandler {
	/** The page activated after this page. */
	private Page<?> nextPage;

	/**
	 * Creates a handler that triggers the specified next page after saving the settings of this page.
	 */
	public SaveSettingsHandler(Page<?> nextPage) {
		this.nextPage = nextPage;
	}

	/**
	 * This leaves nextPage null, so setNextPage must be called before action runs.
	 */
	public SaveSettingsHandler() {
		
	}

	@Override
	public Object action(Launcher launcher, String action, String... values) throws Exception {
		// values[0] is the Eclipse folder and values[1] the workspace folder. Both are stored
		// without checks. values[2] is the autostart checkbox ("true" or "false").
		String eclipseFolder = values[0];
		String workspaceFolder = values[1];

		Model model = launcher.getModel();
		model.setEclipseBase(eclipseFolder);
		model.setWorkspaceBase(workspaceFolder);
		launcher.getLauncherSetup().setAutostartEnabled(Boolean.parseBoolean(values[2]));

		// This throws a NullPointerException if no next page was set.
		return nextPage.activate();
	}

	public void setNextPage(Page<?> nextPage) {
		this.nextPage = nextPage;
	}
}
