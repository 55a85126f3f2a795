/*
 * Stand-in for the macOS-only com.apple.eawt API; called when the dock icon of the running
 * application is clicked.
 */
package com.apple.eawt;

import java.awt.desktop.SystemEventListener;

public interface AppReOpenedListener extends SystemEventListener {

	void appReOpened(AppEvent.AppReOpenedEvent event);
}
