/*
 * Settings page for the Eclipse and workspace base directories and autostart. init writes the
 * current paths and autostart flag into the form, hides the autostart option on macOS, and
 * registers the cancel, save and directory chooser actions.
 */
package de.ixveza.eclipse.launcher.pages;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.pages.handler.CancelHandler;
import de.ixveza.eclipse.launcher.pages.handler.ChooserHandler;
import de.ixveza.eclipse.launcher.pages.handler.settingsPage.SaveSettingsHandler;
import de.ixveza.eclipse.launcher.utils.OSUtils;
import de.ixveza.eclipse.launcher.utils.StringUtils;

public class SettingsPage extends Page<SettingsPage> {

	@Override
	public void init() {
		super.init();
		registerHandlers();

		Launcher launcher = getLauncher();
		String eclipseBase = launcher.getEclipseBase().getAbsolutePath();
		String workspaceBase = launcher.getWorkspaceBase().getAbsolutePath();

		// Both paths are quoted after escapePath, and the autostart flag is passed as a bare
		// boolean.
		launcher.executeScript("setInputFieldValues('" + StringUtils.escapePath(eclipseBase) + "'" + ",'"
				+ StringUtils.escapePath(workspaceBase) + "',"
				+ launcher.getLauncherSetup().isAutostartEnabled() + ");");
		if (OSUtils.get().IS_OS_MAC_OSX) {
			launcher.executeScript("$('.autostart').hide()");
		}

	}

	/**
	 * The cancel and save handlers receive nextPage as it stands when init runs, so a later
	 * setNextPage does not change where they lead.
	 */
	private void registerHandlers() {
		registerAction("cancel", new CancelHandler(nextPage));
		registerAction("saveSettings", new SaveSettingsHandler(nextPage));
		registerAction("directorychooser", new ChooserHandler());
	}
}
