package de.ixveza.eclipse.launcher.setup;

import de.ixveza.eclipse.launcher.utils.MessageType;

/**
 * Define callbacks for errors during an eclipse installation.
 */
public interface SetupListener {

	/**
	 * Callbacks the setup process uses to refresh the UI and to report errors or messages; the
	 * arguments fill the message's placeholders.
	 */
	public abstract void refreshUI();
	public abstract void showError(String message, Object... arguments);
	public abstract void showMessage(MessageType icon, String message, Object... arguments);

}
