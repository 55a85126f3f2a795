/*
 * Installs and starts Che from a page action, without blocking the page switch. The action queues
 * a background task and returns at once with a switch to the start page, while that task runs the
 * install-and-start task and waits for it. On success it opens the Che server URL and shows a
 * success message. Success or failure, it then records the outcome.
 */
package de.ixveza.eclipse.launcher.pages.handler.cheInstallationPage;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.Messages;
import de.ixveza.eclipse.launcher.che.CheInstallAndStartTask;
import de.ixveza.eclipse.launcher.events.CheSetupErrorEvent;
import de.ixveza.eclipse.launcher.pages.StartPage;
import de.ixveza.eclipse.launcher.pages.handler.SimpleActionHandler;
import de.ixveza.eclipse.launcher.utils.LauncherProgressMonitor;
import de.ixveza.eclipse.launcher.utils.MessageType;
import de.ixveza.eclipse.launcher.utils.ProgressMonitor;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javafx.concurrent.Task;

public class CheInstallHandler extends SimpleActionHandler {

	@Override
	public Object action(Launcher launcher, String id, String... parameters) throws Exception {
		launcher.start(new Task<Void>() {

			@Override
			protected Void call() throws Exception {
				ProgressMonitor mainProgress = new LauncherProgressMonitor(launcher);
				Exception failure = null;
				try {
					// Error feedback is off while the install runs and is turned back on in the
					// finally block, so it is restored even when waiting fails.
					launcher.getJobManager().getErrorFeedback().setEnabled(false);
					// run the installation and setup procedure and wait for it to finish
					launcher.start(new CheInstallAndStartTask(launcher, mainProgress)).get();
				} catch (ExecutionException e) {
					// The install task's own exception is unwrapped from the wrapper that get()
					// throws, so tracking reports the real cause.
					failure = (Exception) e.getCause();
				} finally {
					launcher.getJobManager().getErrorFeedback().setEnabled(true);
				}
				if (failure == null) {
					launcher.browse(launcher.getCheManagement().getServer().getCheServerUrl());
					launcher.showMessage(MessageType.SUCCESS,
							Messages.getString("Che.Installation.Success"));
				}
				// Tracking runs on both paths; a null failure counts as a successful installation.
				track(launcher, id, failure);
				return null;
			}
		});

		// switch to next page
		return launcher.switchPage(launcher.getPage(StartPage.class));

	}

	private void track(Launcher launcher, String id, Exception error) {
		// analytics
		// action tracking
		String ec = "eclipse-che";
		try {
			// The second argument is the success flag; a failed request is only logged, so it
			// never disturbs the install result.
			launcher.getRequestFactory().createCountProfileInstallationRequest(ec, error == null)
					.execute();
		} catch (IOException e) {
			launcher.log(Level.WARNING, "Could not get Profile Installation count", e);
		}
		// error tracking
		if (error != null) {
			// Only failures are published as a setup error event, and analytics are then sent
			// right away.
			launcher.getEventBus().notify(new CheSetupErrorEvent(error));
			launcher.getPlatformAnalytics().sendNow(true);
		}
	}

}
