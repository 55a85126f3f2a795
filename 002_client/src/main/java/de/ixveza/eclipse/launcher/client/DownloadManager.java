/*
 * Narrows the inherited update manager to downloading only: construction is passed straight
 * through, and the automatic update path is refused.
 */
package de.ixveza.eclipse.launcher.client;

import de.ixveza.eclipse.launcher.ApplicationInterface;
import de.ixveza.eclipse.launcher.updater.UpdateTaskManager;

public class DownloadManager extends UpdateTaskManager {
	
	public DownloadManager(ApplicationInterface application, String updateUrlPrefix) {
		super(application, updateUrlPrefix);
	}

	/**
	 * Throws on every call, whatever the flag.
	 */
	@Override
	public boolean performAutoUpdate(boolean showWindowAfterUpdate) {
		throw new UnsupportedOperationException();
	}

}
