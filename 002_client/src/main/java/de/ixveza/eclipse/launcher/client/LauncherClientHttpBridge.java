/*
 * Declares what the Eclipse-side client asks of the launcher: editing and sharing a profile,
 * registering this installation to obtain a profile id, refreshing the login, querying update and
 * publish state, and uploading or downloading profile changes.
 */
package de.ixveza.eclipse.launcher.client;

import de.ixveza.eclipse.launcher.communication.LauncherHttpClient;
import de.ixveza.eclipse.launcher.oomph.core.launcher.LauncherHttpBridge;
import de.ixveza.eclipse.launcher.sharing.SharingMethod;

import java.io.IOException;

public interface LauncherClientHttpBridge extends LauncherHttpBridge {
	void clientEditProfile(int x, int y, String profileId) throws IOException;
	String clientShareProfile(int x, int y, String profileId, SharingMethod destination) throws IOException;
	/**
	 * Returns the launcher's id for the described installation; LauncherClient.findProfileId
	 * passes its correctIdImportant flag through unchanged.
	 */
	String registerProfile(String suggestedName, String eclipsePath, String eclipseLauncherPath, String eclipseName, String workspacePath, String workspaceName, boolean correctIdImportant) throws IOException, LauncherHttpClient.NotAvailableException;
	void refreshLogin() throws IOException, LauncherHttpClient.NotAvailableException;
	boolean clientIsUpdateAvailable();
	boolean clientIsPublishable();
	void clientUploadChanges(String profileId) throws IOException;
	void clientDownloadChanges(String profileId) throws IOException;
}
