/*
 * Makes sure the Oomph setup sync properties file in the global Eclipse folder holds
 * "connection.offered" and "sync.enabled" entries. Sync defaults to false, and values already
 * there are never overwritten. An existing file is read first; if there is none, its directory is
 * created. The file is written only when a key had to be added.
 */
package de.ixveza.eclipse.launcher;

import de.ixveza.eclipse.launcher.core.utils.OSUtils;
import de.ixveza.eclipse.launcher.utils.LogManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;

public class EclipseSynchronizerManager {

	static final String SYNC_ENABLED = "sync.enabled"; //$NON-NLS-1$
	static final String CONNECTION_OFFERED = "connection.offered";  //$NON-NLS-1$
	static final String ORG_ECLIPSE_OOMPH_SETUP_SYNC = "org.eclipse.oomph.setup.sync"; //$NON-NLS-1$
	static final String SYNC_PROPERTIES = "sync.properties"; //$NON-NLS-1$

	/**
	 * These initializers run in order: syncProperties reads oomphSetupSyncDir through its getter,
	 * so that field must be set first. Construction also calls the overridable
	 * getGlobalEclipseFolder.
	 */
	private File oomphSetupSyncDir = new File(getGlobalEclipseFolder(), ORG_ECLIPSE_OOMPH_SETUP_SYNC);
	private File syncProperties = new File(getOomphSetupSyncDir(), SYNC_PROPERTIES);

	File getGlobalEclipseFolder() {
		return OSUtils.getGlobalEclipseFolder();
	}

	final File getOomphSetupSyncDir() {
		return oomphSetupSyncDir;
	}
	
	public void disableEclipseOnlineSynchronizationIfNotSet() {
		
		if (syncProperties.exists()) {
			Properties p = new Properties();
			try (FileInputStream in = new FileInputStream(syncProperties)) {
				p.load(in);
			} catch (IOException e) {
				// When loading fails, the error is logged and write still runs with whatever was
				// loaded.
				LogManager.get().log(Level.SEVERE, "Error while loading Oomph SetupSync properties", e);
			}
			write(p);
		} else {
			oomphSetupSyncDir.mkdirs();
			Properties p = new Properties();
			write(p);
		}
	}

	private void write(Properties p) {

		boolean changed = false;

		if (!p.containsKey(CONNECTION_OFFERED)) {
			// The value is the current date's default toString text.
			p.setProperty(CONNECTION_OFFERED, new Date().toString());
			changed = true;
		}

		if (!p.containsKey(SYNC_ENABLED)) {
			p.setProperty(SYNC_ENABLED, String.valueOf(false));
			changed = true;
		}

		try {
			// When both keys already exist, the file is left untouched.
			if (changed) {
				try (FileWriter w = new FileWriter(syncProperties)) {
					p.store(w, "");
				}
			}
		} catch (IOException e) {
			LogManager.get().log(Level.SEVERE, "Error while writing Oomph SetupSync properties", e);
		}
	}

}
