/*
 * Marker event with no fields beyond those inherited from LauncherEvent.
 */
package de.ixveza.eclipse.launcher.events;

public class LauncherHideEvent extends LauncherEvent {
	private static final long serialVersionUID = 1L;

}
