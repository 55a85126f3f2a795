// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.ui;

import org.eclipse.swt.widgets.Display;

public final class UIUtil {
	private UIUtil() {
	}

	/**
	 * The display of the UI thread.
	 */
	public static Display getDisplay() {
		Display display = Display.getCurrent();
		return display != null ? display : Display.getDefault();
	}

	public static void asyncExec(Runnable runnable) {
		getDisplay().asyncExec(runnable);
	}
}
