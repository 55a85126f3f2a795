/*
 * Handles the legal action by opening the terms or privacy document in the browser, doing the work
 * inside a FutureTask passed to launcher.start.
 */
package de.ixveza.eclipse.launcher.pages;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.events.LicenseTermsClickedEvent;
import de.ixveza.eclipse.launcher.pages.handler.SimpleActionHandler;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class OpenLegalHandler extends SimpleActionHandler {

	@Override
	public Object action(final Launcher launcher, String id, final String... parameters) throws Exception {

		FutureTask<String> legalTask = new FutureTask<>(new Callable<String>() {
			public String call() throws Exception {
				String document = parameters[0];
				if (document.equals("terms")) {
					launcher.getEventBus().post(new LicenseTermsClickedEvent(LicenseTermsClickedEvent.Type.TOS));

					launcher.browse("http://" + launcher.getCommunicationServerAndPort() + "/"
							+ launcher.getApplicationFilterPath() + "/terms");
				} else if (document.equals("privacy")) {
					launcher.getEventBus()
							.post(new LicenseTermsClickedEvent(LicenseTermsClickedEvent.Type.PRIVACY));
					launcher.browse("http://" + launcher.getCommunicationServerAndPort() + "/"
							+ launcher.getApplicationFilterPath() + "/privacy");
				}
				return "";
			}
		});
		// Usage data is synchronized before the task is started, whichever document is requested.
		launcher.getIxvezaAnalytics().synchronizeUsageData();
		return launcher.start(legalTask, false);

	}
}
