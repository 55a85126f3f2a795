/*
 * Opens a URL through the platform: mailto links through the desktop mail client, all others
 * through the launcher's host services. If that fails, it tries a fixed list of browser commands
 * and keeps the first one that starts. That command is then used for every later call.
 */
package de.ixveza.eclipse.launcher;

import java.awt.Desktop;
import java.net.URI;
import java.net.URL;

public class ExternalBrowser {

	private Launcher launcher;
	private String matchingBrowserCommand;

	public ExternalBrowser(Launcher launcher) {
		this.launcher = launcher;
	}

	public void browse(String url) throws Exception {
		// Converting to URL and URI throws on a malformed address before anything is opened.
		URI uri = new URL(url).toURI();

		if (matchingBrowserCommand != null) {
			new ProcessBuilder(matchingBrowserCommand, url).start();
		} else {

			try {
				if (url.startsWith("mailto")) {
					Desktop.getDesktop().mail(uri);
				} else {
					launcher.getHostServices().showDocument(uri.toString());
				}
			} catch (Exception e) {
				// A successful probe has already opened the URL, so the error is swallowed. It is
				// rethrown only when no command starts.
				matchingBrowserCommand = findMatchingExternalBrowser(url);

				if (matchingBrowserCommand == null) {
					throw e;
				}
			}
		}
	}

	private String[] browserTypes = new String[] { "x-www-browser", "konqueror", "chrome", "firefox", "safari", "opera",
			"chromium", "vivaldi", "web", "epiphany", "midori", "brave", "qupzilla", "webbrowser-app" };

	/**
	 * Returns the first command whose process starts, or null when none does.
	 */
	private String findMatchingExternalBrowser(String url) {

		for (String browser : browserTypes) {
			try {
				new ProcessBuilder(browser, url).start();
				return browser;
			} catch (Exception e2) {
				matchingBrowserCommand = null;
			}
		}

		return null;
	}

}
