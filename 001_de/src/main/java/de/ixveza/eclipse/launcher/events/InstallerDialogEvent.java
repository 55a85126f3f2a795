package de.ixveza.eclipse.launcher.events;

/**
 * A dialog of the installer was opened or closed; the dialog id tells the events of one dialog
 * apart, the name is shown to the user.
 */
public class InstallerDialogEvent extends LauncherEvent {
	private static final long serialVersionUID = 1L;

	private String dialogId;
	private String dialogName;
	private boolean opened;

	InstallerDialogEvent() {}

	public InstallerDialogEvent(String dialogId, String dialogName, boolean opened) {
		this.dialogId = dialogId;
		this.dialogName = dialogName;
		this.opened = opened;
	}

	public String getDialogId() {
		return dialogId;
	}

	public String getDialogName() {
		return dialogName;
	}

	public boolean isOpened() {
		return opened;
	}
}
