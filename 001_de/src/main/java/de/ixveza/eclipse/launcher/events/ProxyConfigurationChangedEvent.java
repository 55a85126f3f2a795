package de.ixveza.eclipse.launcher.events;

/**
 * This event gets fired when the user changes his account or the proxy settings in the launcher.
 *
 */
public class ProxyConfigurationChangedEvent extends LauncherEvent {
	/**
	 * Carries no fields; the event type alone is the signal.
	 */
	private static final long serialVersionUID = 1L;

}
