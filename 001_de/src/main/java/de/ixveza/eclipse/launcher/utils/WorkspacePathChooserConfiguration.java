/*
 * A chooser configuration whose dialog title is set, when it is constructed, from the localized
 * workspace dialog-title message.
 */
package de.ixveza.eclipse.launcher.utils;

import de.ixveza.eclipse.launcher.Messages;

public class WorkspacePathChooserConfiguration extends ChooserConfiguration {
	
	public WorkspacePathChooserConfiguration() {		
		configureDialogTitle();
	}
	
	private void configureDialogTitle(){
		this.setDialogTitle(Messages.getString("CreateEditInstallPage.Workspace.DialogTitle"));
	}
}
