/*
 * Carries one flag saying whether the launcher is online; with the no-argument constructor it
 * stays false until the package-private setter changes it.
 */
package de.ixveza.eclipse.launcher.events;

/**
 * Event that tells whether the launcher is online.
 *
 */
public class LauncherOnlineEvent extends LauncherEvent {
	private static final long serialVersionUID = 1L;
	private boolean online;

	LauncherOnlineEvent() {
	}

	public LauncherOnlineEvent(boolean online) {
		this.online = online;
    }

    public boolean isOnline() {
        return online;
    }

	void setOnline(boolean online) {
		this.online = online;
	}
}
