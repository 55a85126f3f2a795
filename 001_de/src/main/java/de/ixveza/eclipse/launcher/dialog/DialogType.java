/*
 * Severity of a pop-up dialog, which LauncherDialogProvider maps to a JOptionPane message type.
 */
package de.ixveza.eclipse.launcher.dialog;

public enum DialogType {
	ERROR, INFO, WARNING
}
