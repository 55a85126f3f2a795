/*
 * Implements the client bridge on the base launcher bridge by forwarding each call to the launcher
 * client returned by client(...). Socket failures are handled in one of three ways. Edit, share,
 * upload and download report launcherNotReached and retry once. registerProfile and refreshLogin
 * report the failure and convert it to NotAvailableException. The two status queries swallow every
 * failure and answer false. downloadLauncher replaces the base download step: it fetches the
 * launcher archive for this operating system, and on any failure opens an external browser on a
 * page with manual download instructions.
 */
package de.ixveza.eclipse.launcher.client;

import de.ixveza.eclipse.launcher.communication.HttpException;
import de.ixveza.eclipse.launcher.communication.LauncherHttpClient;
import de.ixveza.eclipse.launcher.core.utils.OSUtils;
import de.ixveza.eclipse.launcher.oomph.core.launcher.LauncherHttpBridgeImpl;
import de.ixveza.eclipse.launcher.sharing.SharingMethod;
import de.ixveza.eclipse.launcher.updater.Updater;
import de.ixveza.eclipse.launcher.utils.LogManager;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.eclipse.ui.PlatformUI;

public class LauncherClientHttpBridgeImpl extends LauncherHttpBridgeImpl implements LauncherClientHttpBridge {

	@Override
	public void clientEditProfile(int x, int y, String profileId) throws IOException {
		try {
			client(true).clientEditProfile(x, y, profileId);
		} catch (SocketException | SocketTimeoutException e) {
			// After the miss is reported, the call is repeated once outside the try, so a second
			// socket failure reaches the caller as an IOException.
			launcherNotReached();
			client(true).clientEditProfile(x, y, profileId);
		}
	}

	@Override
	public String clientShareProfile(int x, int y, String profileId, SharingMethod destination) throws IOException {
		String sharedId = null;
		try {
			sharedId = client(true).clientShareProfile(x, y, profileId, destination);
		} catch (SocketException | SocketTimeoutException e) {
			launcherNotReached();
			sharedId = client(true).clientShareProfile(x, y, profileId, destination);
		}
		return sharedId;
	}

	@Override
	public String registerProfile(String suggestedName, String eclipsePath, String eclipseLauncherPath, String eclipseName, String workspacePath, String workspaceName, boolean correctIdImportant) throws IOException, LauncherHttpClient.NotAvailableException {
		try {
			return client(correctIdImportant).registerProfile(suggestedName, eclipsePath, eclipseLauncherPath, eclipseName, workspacePath, workspaceName);
		} catch (HttpException ex) {
			// HTTP status errors are rethrown unchanged, so LauncherClient.findProfileId can
			// decide by status code which ones to ignore.
			throw ex;
		} catch (SocketException | SocketTimeoutException ex) {
			launcherNotReached();
			// A refused or timed-out connection becomes NotAvailableException, which findProfileId
			// treats as no id.
			throw new LauncherHttpClient.NotAvailableException(ex);
		}
	}

	@Override
	public void refreshLogin() throws IOException, LauncherHttpClient.NotAvailableException {
		try {
			client(false).refreshLogin();
		} catch (SocketException | SocketTimeoutException ex) {
			launcherNotReached();
			throw new LauncherHttpClient.NotAvailableException(ex);
		}
	}

	@Override
	public boolean clientIsUpdateAvailable() {
		try {
			Map<String, String> params = new HashMap<String, String>();
			// The id is resolved inside the try, so any exception from resolving it is also caught
			// and answered with false.
			params.put("id", LauncherClientPlugin.getProfileId(false));

			String isUpdateAvailable = getLauncherValue("isUpdateAvailable", params);
			// parseBoolean is true only for the text true, in any case; a null or any other reply
			// gives false.
			return Boolean.parseBoolean(isUpdateAvailable);
		} catch (IOException e) {
			launcherNotReached();
			return false;
		} catch (LauncherHttpClient.NotAvailableException e) {
			launcherNotReached();
			return false;
		} catch (Exception ex) {
			// Unexpected errors are logged as severe instead of being treated as an unreachable
			// launcher.
			LogManager.get().log(Level.SEVERE, "Error communicating with Launcher", new Object[] { ex });
			return false;
		}
	}

	@Override
	public boolean clientIsPublishable() {
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("id", LauncherClientPlugin.getProfileId(false));

			String isPublishable = getLauncherValue("isPublishable", params);
			// Same protocol as clientIsUpdateAvailable, with the isPublishable key.
			return Boolean.parseBoolean(isPublishable);
		} catch (IOException e) {
			launcherNotReached();
			return false;
		} catch (LauncherHttpClient.NotAvailableException e) {
			launcherNotReached();
			return false;
		} catch (Exception ex) {
			LogManager.get().log(Level.SEVERE, "Error communicating with Launcher", new Object[] { ex });
			return false;
		}
	}

	@Override
	public void clientUploadChanges(String profileId) throws IOException {
		try {
			client(false).clientUploadChanges(profileId);
		} catch (SocketException | SocketTimeoutException | LauncherHttpClient.NotAvailableException e) {
			launcherNotReached();
			// Unlike edit and share, NotAvailableException also triggers the single retry here.
			client(false).clientUploadChanges(profileId);
		}
	}

	@Override
	public void clientDownloadChanges(String profileId) throws IOException {
		try {
			client(false).clientDownloadChanges(profileId);
		} catch (SocketException | SocketTimeoutException | LauncherHttpClient.NotAvailableException e) {
			launcherNotReached();
			client(false).clientDownloadChanges(profileId);
		}
	}

	@Override
	protected void downloadLauncher() {
		// The manager is used only for its download helpers, since its auto-update entry point
		// throws.
		DownloadManager manager = new DownloadManager(getApplication(), LauncherClientPlugin.DEFAULT_UPDATE_URL);

		String urlPrefix = manager.getDownloadUrlPrefix(false);
		String extension = OSUtils.get().getExecutableArchiveExtension();

		// The operating system's executable archive extension is appended directly to the prefix.
		String url = urlPrefix + extension;

		boolean errorWhileDownloadingLauncher = false;
		try {
			// The download target is the launcher start executable that Updater derives from the
			// executable found in the app data.
			File launcherStartExec = Updater.getLauncherStartExecutableFrom(Updater.retrieveExecutableFromAppData());
			manager.downloadAndCheck(url, launcherStartExec);
		} catch (IOException ex) {
			LogManager.get().getLogger(LauncherClientHttpBridgeImpl.class.getName()).log(Level.SEVERE, "Failed to receive launcher at " + url, ex);
			errorWhileDownloadingLauncher = true;
		} catch (CertificateException ex) {
			LogManager.get().getLogger(LauncherClientHttpBridgeImpl.class.getName()).log(Level.SEVERE, "Failed to verify updater code signing certificate from " + url, ex);
			errorWhileDownloadingLauncher = true;
		} catch (Exception ex) {
			LogManager.get().getLogger(LauncherClientHttpBridgeImpl.class.getName()).log(Level.WARNING, ex.getMessage(), ex);
			errorWhileDownloadingLauncher = true;
		}

		// Every caught failure, whether I/O, certificate check or anything else, leads here; the
		// download itself is not retried.
		if (errorWhileDownloadingLauncher) {
			// open instructions to download the launcher
			try {
				// A failure to open the browser is logged and swallowed, so this step never
				// throws.
				PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(
						new URL("https://www.vendor.example/profiles/download?utm_source=eclipse&utm_medium=client-installation&utm_term=client-installation")
					);
			} catch (Exception ex) {
				LogManager.get().getLogger(LauncherClientHttpBridgeImpl.class.getName()).log(Level.SEVERE, "Cannot open instruction to download the Launcher", ex);
			}
		}
	}
}
