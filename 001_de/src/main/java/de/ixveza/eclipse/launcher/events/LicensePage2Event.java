/*
 * A LauncherEvent subclass that adds no fields or behaviour.
 */
package de.ixveza.eclipse.launcher.events;

public class LicensePage2Event extends LauncherEvent {
	private static final long serialVersionUID = 1L;

}
