package de.ixveza.eclipse.launcher.communication;

import fi.iki.elonen.NanoHTTPD;

/**
 * Temporary files of HTTP uploads are kept as "NanoHTTPD-*" in java.io.tmpdir, where
 * IOUtils.deleteNanoHttpFiles removes the leftovers at start and exit.
 */
class ProfilesNanoHttpdTempFileManagerFactory implements NanoHTTPD.TempFileManagerFactory {

	@Override
	public NanoHTTPD.TempFileManager create() {
		return new NanoHTTPD.DefaultTempFileManager();
	}

}
