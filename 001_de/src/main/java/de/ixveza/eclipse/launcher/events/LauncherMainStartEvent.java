package de.ixveza.eclipse.launcher.events;

/**
 * Event which gets fired when the launcher with the main GUI window was started.
 *
 */
public class LauncherMainStartEvent extends LauncherEvent {
	/**
	 * Adds no fields beyond those inherited from LauncherEvent.
	 */
	private static final long serialVersionUID = 1L;

}
