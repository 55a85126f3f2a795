/*
 * Event with no data of its own beyond LauncherEvent.
 */
package de.ixveza.eclipse.launcher.events;

public class WizardBackEvent extends LauncherEvent {
	
	private static final long serialVersionUID = 1L;
	
}
