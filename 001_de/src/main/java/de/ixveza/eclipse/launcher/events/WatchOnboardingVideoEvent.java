/*
 * Carries whether the onboarding video was watched. The payload is "true" or "false", and the
 * no-argument constructor leaves the flag false.
 */
package de.ixveza.eclipse.launcher.events;

public class WatchOnboardingVideoEvent extends LauncherEvent {

	private static final long serialVersionUID = 1L;

	private boolean watchedVideo;

	public WatchOnboardingVideoEvent() {
	}
	
	public WatchOnboardingVideoEvent(boolean watchedVideo) {
		this.watchedVideo = watchedVideo;
	}
	
	public boolean isWatchedVideo() {
		return watchedVideo;
	}

	public void setWatchedVideo(boolean watchedVideo) {
		this.watchedVideo = watchedVideo;
	}

	@Override
	public String payload() {
		return String.valueOf(watchedVideo);
	}

}
