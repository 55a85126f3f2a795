/*
 * Shows an image loaded from a URL in its own JavaFX stage, owned by an optional parent window,
 * and closes it later. show builds a TimerTask that routes doShow onto the FX application thread
 * and runs it either at once or on a daemon Timer after a delay. close builds a similar task that
 * cancels a still-pending show or else closes the stage through doClose. The splash and
 * showSplashTask fields are shared between these tasks and the FX thread.
 */
package de.ixveza.eclipse.launcher.utils;

import de.ixveza.eclipse.launcher.LogManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

public class Splash {
	private URL url;
	private Stage splash;
	private TimerTask showSplashTask;
	private StageStyle style;
	private Window parent;
	
	public Splash(URL url, Window parent) {
		// Defaults to a decorated stage.
		this(url, parent, StageStyle.DECORATED);
	}
	
	public Splash(URL url, Window parent, StageStyle style) {
		if (url == null)
			throw new IllegalArgumentException("URL cannot be null");

		this.url = url;
		this.parent = parent;
		this.style = style;
	}

	public void show() {
		this.show(0);
	}
	
	public void show(int delay) {
		// A non-null splash means a stage is up, so a second show is only logged.
		if (this.splash != null) {
			LogManager.get().log(Level.WARNING, "Splash is already shown");
			return;
		}

		this.showSplashTask = new TimerTask() {
			@Override
			public void run() {
				if (!Platform.isFxApplicationThread()) {
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							doShow();
						}
					});
				} else {
					doShow();
				}
			}
		};

		// A delay of zero or less runs the task on the calling thread at once.
		if (delay > 0) {
			LogManager.get().log(Level.FINER, String.format("Scheduling splash screen to show in %s ms.", delay));
			// A daemon Timer thread, so a pending splash does not keep the JVM running.
			new Timer(true).schedule(this.showSplashTask, delay);
		} else {
			this.showSplashTask.run();
		}
	}
	
	private void doShow() {
		InputStream stream = null;
		try {
			stream = url.openStream();

			Image image = new Image(stream);
			LogManager.get().log(Level.FINER, "Background loading of splash image: " + image.isBackgroundLoading());
			// When decoding fails, isError is true and no stage is created.
			if(!image.isError()) {
				StackPane stackLayout = new StackPane();
				stackLayout.getChildren().add(new ImageView(image));
	
				Scene scene = new Scene(stackLayout);
	
				splash = new Stage(style);
	
				// A null parent gives a stage without an owner.
				splash.initOwner(this.parent);
				splash.setScene(scene);
				LogManager.get().log(Level.FINER, "Showing splash screen.");
				splash.show();
				JFXUtil.centerOnPrimaryScreen(splash);
			} else {
				LogManager.get().log(Level.WARNING, "Failed to load splash image: 24-bit/32-bit depth error?");	
			}
		} catch (IOException e) {
			LogManager.get().log(Level.SEVERE, "Failed to load splash", e);
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					LogManager.get().log(Level.SEVERE, "Failed to close stream of splash image", e);
				}
			}
		}
	}

	public void close(int delay) {
		TimerTask closeTask = new TimerTask() {
			@Override
			public void run() {
				if (showSplashTask == null) {
					return;
				}

				// cancel returns true only if a delayed show had not run yet. In that case no
				// stage exists and nothing is left to close.
				boolean canceled = showSplashTask.cancel();
				if (canceled) {
					LogManager.get().log(Level.FINER, "Canceled showing splash");
				}

				// Clearing the field makes later close calls return immediately.
				showSplashTask = null;

				if (canceled) {
					return;
				}

				// When splash is still null, a show may already be queued by runLater. Queuing
				// doClose behind it lets it see the stage.
				if (!Platform.isFxApplicationThread() || splash == null) {
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							doClose();
						}
					});
				} else {
					doClose();
				}
			}
		};

		if (delay > 0) {
			LogManager.get().log(Level.FINER, String.format("Scheduling splash screen to close in %s ms.", delay));
			new Timer(true).schedule(closeTask, delay);
		} else {
			closeTask.run();
		}
	}

	public void close() {
		close(0);
	}
	
	/**
	 * Does nothing when no stage is up. Resetting splash to null lets show be used again.
	 */
	private void doClose() {
			if (this.splash == null) {
				return;
			}
			this.splash.close();
			LogManager.get().log(Level.FINER, "Splash closed");
			this.splash = null;
	}
}
