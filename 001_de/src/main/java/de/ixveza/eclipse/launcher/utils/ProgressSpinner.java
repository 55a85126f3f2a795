/*
 * Shows an indeterminate progress indicator for one profile by calling the launcher's showProgress
 * with NaN on every tick of a JavaFX Timeline, until done() stops it. schedule() first stops any
 * timeline it started before, so a spinner drives at most one timeline at a time.
 */
package de.ixveza.eclipse.launcher.utils;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.model.Profile;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.util.Duration;

public class ProgressSpinner {

	/**
	 * Milliseconds between ticks for schedule() without an argument.
	 */
	public static final int DEFAULT_RATE = 100;

	private final Profile profile;
	private final Launcher launcher;
	private Timeline spinnerTimeline;

	public ProgressSpinner(Profile profile, Launcher launcher) {
		this.profile = profile;
		this.launcher = launcher;
	}

	public Profile getProfile() {
		return profile;
	}

	public Launcher getLauncher() {
		return launcher;
	}

	protected void spinProgress() {
		// NaN is the progress value passed on each tick, with no fraction computed.
		launcher.showProgress(profile, Double.NaN);
	}

	public void done() {
		if (this.spinnerTimeline != null) {
			// The stopped timeline stays in the field, so a later schedule() just replaces it.
			this.spinnerTimeline.stop();
		}
	}

	public void schedule() {
		schedule(DEFAULT_RATE);
	}

	public void schedule(int rate) {
		if (this.spinnerTimeline != null) {
			this.spinnerTimeline.stop();
		}
		// infinite spinner
		this.spinnerTimeline = new Timeline(new KeyFrame(Duration.millis(rate), new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				spinProgress();
			}
		}));
		// INDEFINITE repeats the single keyframe until stop() is called, so without done() the
		// timeline keeps ticking.
		this.spinnerTimeline.setCycleCount(Animation.INDEFINITE);
		this.spinnerTimeline.play();
	}
}
