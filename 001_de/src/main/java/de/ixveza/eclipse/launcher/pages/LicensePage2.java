/*
 * Second license page, reached from LicensePage's close action. Activating it sends a
 * LicensePage2Event and transfers license data, and its close action quits the launcher.
 */
package de.ixveza.eclipse.launcher.pages;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.events.LicensePage2Event;
import de.ixveza.eclipse.launcher.pages.handler.SimpleActionHandler;
import de.ixveza.eclipse.launcher.pages.handler.licensePage.LicenseHandler;

import java.util.concurrent.Future;

public class LicensePage2 extends Page<LicensePage2> {
	private LicenseHandler licenseHandler = new LicenseHandler();

	public LicensePage2() {
		registerAction("legal", new OpenLegalHandler());
		registerAction("license", licenseHandler);
		// Overrides Page's default close handler, so closing this page ends the launcher rather
		// than just closing the page.
		registerAction("close", new SimpleActionHandler() {
			@Override
			public Object action(Launcher launcher, String id, String... parameters) throws Exception {
				launcher.quit();
				return null;
			}
		});
	}

	@Override
	public Future<? extends Page<?>> activate() {
		getLauncher().getEventBus().notify(new LicensePage2Event());
		getLauncher().getIxvezaAnalytics().transferLicenseData();
		return super.activate();
	}
}
