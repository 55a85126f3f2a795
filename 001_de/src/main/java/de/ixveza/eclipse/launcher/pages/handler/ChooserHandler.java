/*
 * Shows a file or directory dialog and passes the chosen absolute path to the page script
 * setChoosenFile, keyed by the selector in args[0]. The id filechooser opens a file dialog; any
 * other id opens a directory dialog, whose start folder comes from args[1]. Values on a
 * create/edit/install page are preserved before the dialog opens.
 */
package de.ixveza.eclipse.launcher.pages.handler;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.pages.CreateEditInstallPage;
import de.ixveza.eclipse.launcher.pages.Page;
import de.ixveza.eclipse.launcher.utils.ChooserConfiguration;
import de.ixveza.eclipse.launcher.utils.StringUtils;

import java.io.File;

import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

public class ChooserHandler extends SimpleActionHandler {
	
	/**
	 * Shared dialog settings. A directory call with a non-empty args[1] overwrites the initial
	 * directory here, and the new value stays for later calls, file dialogs included.
	 */
	private ChooserConfiguration configuration;
	
	public ChooserHandler() {
		this(new ChooserConfiguration());
	}
	
	public ChooserHandler(ChooserConfiguration configuration) {
		this.configuration = configuration;
	}
	
	@Override
	public Object action(Launcher launcher, String id, String... args) {
		Page<?> currentPage = launcher.getCurrentPage();
		if (currentPage instanceof CreateEditInstallPage) {
			CreateEditInstallPage createEditInstallPage = (CreateEditInstallPage) currentPage;
			createEditInstallPage.preserveValues();
		}
		File choosen = null;
		if ("filechooser".equals(id)) { //$NON-NLS-1$
			FileChooser fileChooser = new FileChooser();
			configureFileChooser(fileChooser);
			choosen = launcher.showOpenDialog(fileChooser);
		} else {
			DirectoryChooser directoryChooser = new DirectoryChooser();
			// The start folder is optional: with fewer than two arguments or an empty args[1], the
			// configured directory is left as it is.
			if (args.length > 1) {
				String initialDir = args[1];
				if (!initialDir.equals("")) { //$NON-NLS-1$
					File directory = new File(args[1]);
					while (!directory.isDirectory()) {
						File parent = directory.getParentFile();
						if (parent == null || parent.equals(directory)) {
							directory = new File(System.getProperty("user.home", ".")); //$NON-NLS-1$ //$NON-NLS-2$
							break;
						}
						directory = parent;
					}
					configuration.setInitialDirectory(directory);
				}
			}
			configureDirectoryChooser(directoryChooser);
			choosen = launcher.showOpenDialog(directoryChooser);
		}
		// A cancelled dialog returns null, so no script runs and the method returns true.
		if (choosen != null) {
			// args[0] is read only after a choice is made; the path is escaped because it is
			// embedded in a single-quoted script string.
			String idSelector = args[0];
			String chosenPath = StringUtils.escapePath(choosen.getAbsolutePath());
			return launcher.executeScript("setChoosenFile('" + idSelector + "','" + chosenPath + "');"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		return true;
	}

	private void configureFileChooser(FileChooser fileChooser) {
		// With a null configuration the dialog keeps its defaults.
		if (configuration == null) {
			return;
		}
		fileChooser.setTitle(configuration.getDialogTitle());
		fileChooser.setInitialDirectory(configuration.getInitialDirectory());
		// The extension filters are added, not replaced, on the new chooser that each call
		// creates.
		fileChooser.getExtensionFilters().addAll(configuration.getExtensionFilter());
	}

	private void configureDirectoryChooser(DirectoryChooser directoryChooser) {
		if (configuration == null) {
			return;
		}
		directoryChooser.setTitle(configuration.getDialogTitle());
		directoryChooser.setInitialDirectory(configuration.getInitialDirectory());
	}

}
