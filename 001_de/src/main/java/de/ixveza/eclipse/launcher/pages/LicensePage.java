/*
 * First license page. It is skipped when license version 1.0 is already accepted and otherwise
 * shown with tracking events. Its close action moves on to LicensePage2 instead of closing.
 */
package de.ixveza.eclipse.launcher.pages;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.events.LicensePageEvent;
import de.ixveza.eclipse.launcher.pages.handler.SimpleActionHandler;
import de.ixveza.eclipse.launcher.pages.handler.licensePage.LicenseHandler;

import java.util.concurrent.Future;

public class LicensePage extends Page<LicensePage> {
	private LicenseHandler licenseHandler = new LicenseHandler();

	public LicensePage() {
		registerAction("legal", new OpenLegalHandler());
		registerAction("license", licenseHandler);
		// Replaces the close handler registered by Page's constructor, because the register keeps
		// only the last handler per id.
		registerAction("close", new SimpleActionHandler() {
			@Override
			public Object action(Launcher launcher, String id, String... parameters) throws Exception {
				launcher.getPage(LicensePage2.class).activate();
				return null;
			}
		});
	}

	@Override
	public Future<? extends Page<?>> activate() {
		// When already accepted, the page is never switched to, and the future from
		// licenseAccepted is returned in place of switchPage's.
		if (getLauncher().getModel().isLicenseAccepted("1.0")) {
			getLauncher().getConversionTrackingHandler().invalidateOpenBrowserToTrack();
			return licenseHandler.licenseAccepted(getLauncher());
		}
		trackOnActivate();
		return super.activate();
	}

	protected void trackOnActivate() {
		getLauncher().getEventBus().notify(new LicensePageEvent(false));
		getLauncher().getIxvezaAnalytics().transferLicenseData();
	}

	@Override
	public Future<?> focused() {
		// activate sends LicensePageEvent(false) and focusing sends LicensePageEvent(true). Both
		// transfer license data, and super.focused also posts a UsageEvent.
		getLauncher().getEventBus().notify(new LicensePageEvent(true));
		getLauncher().getIxvezaAnalytics().transferLicenseData();
		return super.focused();
	}
}
