/*
 * Applies a downloaded launcher update and repeats update checks every day. performAutoUpdate
 * relies on UpdateTaskManager.downloadNowIfAvailable having set updateReadyToBeApplied,
 * localUpdaterFile and localExecutableArchive. It loads Updater from the downloaded file and posts
 * a JavaFX task that quits the launcher and calls the updater's static invoke method.
 */
package de.ixveza.eclipse.launcher.updater;

import de.ixveza.eclipse.launcher.ApplicationInterface;
import de.ixveza.eclipse.launcher.Launcher;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.logging.Level;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.util.Duration;

public class LauncherUpdateTaskManager extends UpdateTaskManager {

	public LauncherUpdateTaskManager(ApplicationInterface application, String updateUrlPrefix) {
		super(application, updateUrlPrefix);
	}

	@Override
	public boolean performAutoUpdate(boolean showWindowAfterUpdate) {
		Launcher.LOGGER.log(Level.FINEST, "updateReadyToBeApplied " + this.updateReadyToBeApplied); //$NON-NLS-1$
		if (this.updateReadyToBeApplied) {
			try {
				// The parent is the parent of this class's loader, bypassing the loader that holds
				// the running launcher's classes, so Updater is looked up in the downloaded file.
				final URLClassLoader classLoader = new URLClassLoader(new URL[] {this.localUpdaterFile.toURI()
						.toURL() }, getClass().getClassLoader().getParent());
				Class<?> updater;
				final Method method;
				try {
					updater = classLoader.loadClass(Updater.class.getName());
					method = updater.getMethod("invoke", String.class, String.class); //$NON-NLS-1$
				}
				catch (ClassNotFoundException | NoSuchMethodException e) {
					// The runnable that would normally close the loader is never created on this
					// path, so it is closed here. The rethrown exception reaches the catches
					// below, which return false.
					classLoader.close();
					throw e;
				}
				// quit application and hand over to the updater
				Runnable runner = new Runnable() {

					@Override
					public void run() {
						((Launcher) getApplication()).quit();
						try {
							if (showWindowAfterUpdate) {
								// The marker file is created only for a manual update that asked
								// to show the window afterwards.
								Updater.getShowAfterUpdateMarkerFile().createNewFile();
							}
							// The null receiver means invoke must be static; it gets the
							// executable archive path first, then the updater file path.
							method.invoke(
									null,
									localExecutableArchive.getAbsolutePath(),
									localUpdaterFile.getAbsolutePath());
						}
						catch (InvocationTargetException e) {
							Launcher.LOGGER.log(
									Level.SEVERE,
									"Failed to execute updater method in " + localUpdaterFile.getAbsolutePath(), //$NON-NLS-1$
									e);
						}
						catch (IllegalAccessException e) {
							Launcher.LOGGER.log(
									Level.SEVERE,
									"Failed to execute updater method in " + localUpdaterFile.getAbsolutePath(), //$NON-NLS-1$
									e);
						}
						catch (IOException e) {
							Launcher.LOGGER.log(
									Level.SEVERE,
									"Failed to execute updater at " + localUpdaterFile.getAbsolutePath(), e); //$NON-NLS-1$
						}
						finally {
							try {
								// Closes the loader whether invoke returned or failed.
								classLoader.close();
							}
							catch (IOException e) {
								Launcher.LOGGER.log(
										Level.SEVERE,
										"Failed to execute updater at " + localUpdaterFile.getAbsolutePath(), e); //$NON-NLS-1$
							}
						}
					}

				};
				Platform.runLater(runner);

				// True means the handover was posted to the JavaFX thread, not that the update
				// finished.
				return true;
			}
			catch (ClassNotFoundException e) {
				Launcher.LOGGER.log(Level.SEVERE, "Failed to execute updater method in " + localUpdaterFile.getAbsolutePath(), //$NON-NLS-1$
						e);
				return false;
			}
			catch (NoSuchMethodException e) {
				Launcher.LOGGER.log(Level.SEVERE, "Failed to execute updater method in " + localUpdaterFile.getAbsolutePath(), //$NON-NLS-1$
						e);
				return false;
			}
			catch (IOException e) {
				Launcher.LOGGER.log(Level.SEVERE, "Failed to execute updater at " + localUpdaterFile.getAbsolutePath(), e); //$NON-NLS-1$
				return false;
			}
			catch (Exception e) {
				Launcher.LOGGER.log(
						Level.SEVERE,
						"General error while performing update with " + localUpdaterFile.getAbsolutePath(), e);
				return false;
			}
		}
		else {
			return false;
		}
	}

	@Override
	public void schedule() {
		super.schedule();
		// After the immediate check from super.schedule, a single 24-hour key frame repeated
		// indefinitely starts a new UpdateTask each day.
		Timeline updateTimeline = new Timeline(new KeyFrame(
				Duration.hours(24),
				new EventHandler<ActionEvent>() {

					@Override
					public void handle(ActionEvent event) {
						getApplication().start(new UpdateTask(), false);
					}
				},
				new KeyValue[0]));
		updateTimeline.setCycleCount(Timeline.INDEFINITE);
		updateTimeline.play();
	}

}
