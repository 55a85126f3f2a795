package de.ixveza.eclipse.launcher.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import javafx.stage.FileChooser;

/**
 * Settings for a file or directory dialog. Unset values (null title or directory, no filters)
 * leave the dialog's defaults.
 */
public class ChooserConfiguration {

	private String dialogTitle;
	private File initialDirectory;
	private final Collection<FileChooser.ExtensionFilter> extensionFilter = new ArrayList<>();

	public String getDialogTitle() {
		return dialogTitle;
	}

	public void setDialogTitle(String dialogTitle) {
		this.dialogTitle = dialogTitle;
	}

	public File getInitialDirectory() {
		return initialDirectory;
	}

	public void setInitialDirectory(File initialDirectory) {
		this.initialDirectory = initialDirectory;
	}

	/**
	 * The live list of filters for a file dialog; subclasses add to it.
	 */
	public Collection<FileChooser.ExtensionFilter> getExtensionFilter() {
		return extensionFilter;
	}
}
