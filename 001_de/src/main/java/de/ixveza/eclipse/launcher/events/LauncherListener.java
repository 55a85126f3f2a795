/*
 * Listeners get events of type T via notify; LifecycleAware ones also hear subscribe/unsubscribe.
 */
package de.ixveza.eclipse.launcher.events;

public interface LauncherListener<T extends LauncherEvent> {

	void notify(T event);
	
	public interface LifecycleAware {
		
		void subscribed(EventBus eventBus);
		
		void unsubscribed(EventBus eventBus);
	}
}
