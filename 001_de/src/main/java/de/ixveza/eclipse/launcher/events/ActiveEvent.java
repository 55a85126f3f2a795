/*
 * A marker event type that adds no behavior to LauncherEvent.
 */
package de.ixveza.eclipse.launcher.events;

public class ActiveEvent extends LauncherEvent {

	private static final long serialVersionUID = 1L;
}
