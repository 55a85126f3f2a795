/*
 * Wraps two Apple application API calls, each skipped unless OSUtils.get().canExecuteEAWTCode()
 * allows it.
 */
package de.ixveza.eclipse.launcher.utils;

import com.apple.eawt.AppEvent;
import com.apple.eawt.AppReOpenedListener;

public class OSXNativeAccess {
	
	public static void performOnDockClick(final Runnable task) {
		if(OSUtils.get().canExecuteEAWTCode()) {
			// Every call registers one more listener, so each registered task runs on every app
			// re-open event.
			com.apple.eawt.Application.getApplication().addAppEventListener(new AppReOpenedListener() {
				
				@Override
				public void appReOpened(AppEvent.AppReOpenedEvent event) {
					task.run();
				}
			});
		}
	}
	
	public static void moveWindowToForeground() {
		if(OSUtils.get().canExecuteEAWTCode()){
			com.apple.eawt.Application.getApplication().requestForeground(true);
		}
	}

}
