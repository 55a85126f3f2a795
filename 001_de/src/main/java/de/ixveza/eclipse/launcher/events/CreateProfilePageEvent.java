/*
 * Marker event with no data of its own; everything it carries comes from LauncherEvent.
 */
package de.ixveza.eclipse.launcher.events;

public class CreateProfilePageEvent extends LauncherEvent {

	private static final long serialVersionUID = 1L;

}
