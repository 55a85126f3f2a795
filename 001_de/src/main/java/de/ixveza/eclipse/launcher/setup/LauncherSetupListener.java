package de.ixveza.eclipse.launcher.setup;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.utils.MessageType;

import java.util.logging.Level;

/**
 * Default implementation of {@link SetupListener}.
 */
public class LauncherSetupListener implements SetupListener {
	/**
	 * Every callback is forwarded to this launcher.
	 */
	private final Launcher launcher;

	/**
	 * Constructor.
	 * @param launcher the launcher using this listener
	 */
	public LauncherSetupListener(Launcher launcher) {
		this.launcher = launcher;
	}

	/**
	 * Handle non-fatal inconsistency found during setup
	 * @param message problem description to be reported
	 */
	protected void warning(String message) {
		// Non-fatal problems are only logged, never shown to the user.
		log(Level.WARNING, message);
	}

	@Override
	public void refreshUI() {
		getLauncher().refreshPage();
	}

	/**
	 * This is not part of SetupListener; subclasses use it to report internal errors through the
	 * launcher.
	 */
	protected void showInternalError(String details, Object... parameters) {
		getLauncher().showInternalError(details, parameters);
	}

	@Override
	public void showError(String details, Object... parameters) {
		getLauncher().showError(details, parameters);
	}

	@Override
	public void showMessage(MessageType type, String messageTemplate, Object... parameters) {
		getLauncher().showMessage(type, messageTemplate, parameters);
	}

	/**
	 * Write a log message
	 * @param level log level
	 * @param message message to log
	 * @param parameters message parameter
	 */
	protected void log(Level level, String message, Object... parameters) {
		getLauncher().log(level, message, parameters);
	}
	
	/**
	 * @return the launcher
	 */
	protected Launcher getLauncher() {
		return launcher;
	}
}
