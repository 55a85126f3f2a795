/*
 * Stand-in for the macOS-only com.apple.eawt API; the events the application receives from the
 * dock.
 */
package com.apple.eawt;

import java.util.EventObject;

public abstract class AppEvent extends EventObject {

	AppEvent() {
		super(Application.getApplication());
	}

	public static class AppReOpenedEvent extends AppEvent {

		AppReOpenedEvent() {
		}
	}
}
