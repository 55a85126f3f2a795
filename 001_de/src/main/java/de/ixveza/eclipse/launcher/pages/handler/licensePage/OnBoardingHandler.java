/*
 * Handles the onboarding choice: it publishes the first parameter, read as a boolean, on the event
 * bus, triggers conversion tracking, then returns the result of activating the start page.
 */
package de.ixveza.eclipse.launcher.pages.handler.licensePage;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.events.WatchOnboardingVideoEvent;
import de.ixveza.eclipse.launcher.pages.StartPage;
import de.ixveza.eclipse.launcher.pages.handler.SimpleActionHandler;

public class OnBoardingHandler extends SimpleActionHandler {

	@Override
	public Object action(final Launcher launcher, final String id, final String... parameters) throws Exception {

		// Only the text true, in any letter case, gives true; any other value gives false.
		boolean watchedVideo = Boolean.parseBoolean(parameters[0]);
		launcher.getEventBus().notify(new WatchOnboardingVideoEvent(watchedVideo));

		launcher.getConversionTrackingHandler().track();
		return launcher.getPage(StartPage.class).activate();
	}

}
