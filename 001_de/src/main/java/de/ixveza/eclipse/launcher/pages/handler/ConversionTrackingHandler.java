package de.ixveza.eclipse.launcher.pages.handler;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.LogManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javafx.application.Platform;
import javafx.concurrent.Task;

/**
 * Conversion tracking logic.
 */
public class ConversionTrackingHandler {
	
	private Launcher launcher;
	/**
	 * Counted down at most once in effect; a count of zero means the browser is no longer opened
	 * for tracking.
	 */
	private CountDownLatch latch = new CountDownLatch(1);
	
	/**
	 * Call this before the three-second wait ends to suppress the browser; further calls have no
	 * effect.
	 */
	public void invalidateOpenBrowserToTrack() {
		latch.countDown();
	}
	
	public boolean isConversionAlreadyTracked() {
		return latch.getCount() == 0;
	}
	
	public ConversionTrackingHandler(Launcher launcher) {
		this.launcher = launcher;
	}
	
	public void track() {
		Task<Boolean> tracking = new Task<Boolean>() {
			@Override
			protected Boolean call() throws Exception {
				// Waits at most three seconds; if the latch is still open afterwards, the welcome
				// page opens and the launcher is hidden.
				latch.await(3, TimeUnit.SECONDS);
				if (latch.getCount() != 0) {
					try {
						// open a welcome page in the new browser window with the
						// clientid so that it can be tracked as a conversion
						launcher.browse("http://" + launcher.getCommunicationServerAndPort() + "/" + launcher.getApplicationFilterPath() //$NON-NLS-1$ //$NON-NLS-2$
								+ "?welcomeid=" + launcher.getModel().getGoogleAnalyticsCid()); //$NON-NLS-1$
						// hide launcher
						Platform.runLater(new Runnable() {
							@Override
							public void run() {
								// Posted with Platform.runLater so the window change runs on the
								// JavaFX application thread.
								launcher.show(false);
							}
						});
					} catch (Exception e) {
						// in case we can't open a browser simply log a message
						LogManager.get().getLogger(Launcher.class.getName()).log(Level.WARNING,
								"Cannot open browser for conversion tracking", e);
					}
				}
				return null;
			}
		};
		launcher.start(tracking);
	}
	
}
