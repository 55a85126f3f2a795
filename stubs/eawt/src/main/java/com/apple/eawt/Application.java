/*
 * Stand-in for the macOS-only com.apple.eawt API; there is no dock on other systems, so the
 * listeners are only kept and the foreground request does nothing.
 */
package com.apple.eawt;

import java.awt.desktop.SystemEventListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Application {

	private static final Application APPLICATION = new Application();

	private final List<SystemEventListener> listeners = new CopyOnWriteArrayList<>();

	private Application() {
	}

	public static Application getApplication() {
		return APPLICATION;
	}

	/** Takes both the Java 8 listeners of this package and the java.awt.desktop ones of Java 9+. */
	public void addAppEventListener(SystemEventListener listener) {
		listeners.add(listener);
	}

	public void requestForeground(boolean allWindows) {
	}
}
