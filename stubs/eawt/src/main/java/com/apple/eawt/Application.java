/*
 * Stand-in for the macOS-only com.apple.eawt API; there is no dock on other systems, so no
 * listener is ever called and the foreground request does nothing.
 */
package com.apple.eawt;

import java.awt.desktop.SystemEventListener;

public class Application {

	private static final Application APPLICATION = new Application();

	private Application() {
	}

	public static Application getApplication() {
		return APPLICATION;
	}

	/** Takes both the Java 8 listeners of this package and the java.awt.desktop ones of Java 9+. */
	public void addAppEventListener(SystemEventListener listener) {
	}

	public void requestForeground(boolean allWindows) {
	}
}
