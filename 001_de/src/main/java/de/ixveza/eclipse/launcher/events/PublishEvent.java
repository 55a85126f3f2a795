/*
 * An empty class that, unlike the other events here, does not extend LauncherEvent.
 */
package de.ixveza.eclipse.launcher.events;

public class PublishEvent {

}
