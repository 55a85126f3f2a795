/*
 * On Windows, sets the minimize-box style on the first native JavaFX Glass window through JNA
 * User32 calls, so the window can be minimized from the taskbar. One shared instance keeps an
 * activated flag, so the style is applied once until reset. On other systems activate only logs a
 * warning. It also offers a reflective setAlwaysOnTop helper that only logs when it fails.
 */
package de.ixveza.eclipse.launcher;

import com.sun.glass.ui.Window;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;

import de.ixveza.eclipse.launcher.core.utils.OSUtils;
import de.ixveza.eclipse.launcher.utils.LogManager;

import java.lang.reflect.Method;
import java.util.List;
import java.util.logging.Level;

import javafx.stage.Stage;

public class WindowsTaskbarMinimizationHandler {

	private WindowsTaskbarMinimizationHandler() {

	}

	private static WindowsTaskbarMinimizationHandler inst;
	private boolean isActivated = false;

	/**
	 * The instance is created on the first call and reused after that.
	 */
	public static WindowsTaskbarMinimizationHandler get() {
		if (inst == null) {
			inst = new WindowsTaskbarMinimizationHandler();
		}

		return inst;
	}

	// Adds the minimize box style to the first native window so it can be minimized via the taskbar
	public void activate() {
		if (!OSUtils.get().IS_OS_WINDOWS) {
			LogManager.get().log(Level.WARNING, "{} only for Windows OS", WindowsTaskbarMinimizationHandler.class.getSimpleName());
			return;
		}
		try {
			if (!isActivated) {
				List<Window> windows = Window.getWindows();

				if (windows.size() > 0) {

					// Only the window at index 0 of the Glass window list is changed. Its native
					// handle is wrapped as an HWND.
					long lowestWindowHandle = windows.get(0).getNativeWindow();
					Pointer lpVoid = new Pointer(lowestWindowHandle);

					WinDef.HWND hwnd = new WinDef.HWND(lpVoid);
					User32 user32 = User32.INSTANCE;

					// GWL_STYLE (-16) and WS_MINIMIZEBOX (0x00020000) are the standard Win32 style
					// index and minimize-box bit. OR-ing adds the bit and keeps every other style
					// bit.
					final int GWL_STYLE = -16;

					int styleNoMinimization = user32.GetWindowLong(hwnd, GWL_STYLE);
					int WS_MINIMIZEBOX = 0x00020000;
					int styleWithEnabledMinimization = styleNoMinimization | WS_MINIMIZEBOX;

					user32.SetWindowLong(hwnd, GWL_STYLE, styleWithEnabledMinimization);

					// The flag is set only after success, so when there is no window or a call
					// fails, the next activate tries again.
					isActivated = true;

				} else {
					LogManager.get().log(Level.WARNING, "No active windows are available");

				}
			}

		} catch (Exception | UnsatisfiedLinkError e) {
			// UnsatisfiedLinkError is caught as well, so a missing native library is only logged.
			LogManager.get().log(Level.WARNING, "Cannot enable Launcher minimization handler", e);
		}
	}

	public void reset() {
		// Clearing the flag lets the next activate apply the style again.
		this.isActivated = false;
	}

	// Invoked reflectively; failures are only logged
	public static void setAlwaysOnTop(Stage stage, boolean alwaysOnTop) {
		try {
			// getDeclaredMethod looks only at the stage's runtime class, not its superclasses. On
			// a Stage subclass that does not declare the method, the lookup fails and is logged.
			Method setAlwaysOnTop = stage.getClass().getDeclaredMethod("setAlwaysOnTop", boolean.class);
			setAlwaysOnTop.invoke(stage, alwaysOnTop);
		} catch (Exception | UnsatisfiedLinkError e) {
			LogManager.get().log(Level.WARNING, "Cannot use setAlwaysOnTop", e);
		}
	}

}
