/*
 * Stand-in for the commercial JxBrowser renderer; a browser backed by a JavaFX WebView, whose
 * zoom level follows Chromium's scale (factor 1.2 to the power of the level).
 */
package com.teamdev.jxbrowser.chromium;

import javafx.scene.web.WebView;

public class Browser {

	private final WebView webView = new WebView();

	public void executeJavaScript(String javaScript) {
		webView.getEngine().executeScript(javaScript);
	}

	public void setZoomLevel(double zoomLevel) {
		webView.setZoom(Math.pow(1.2, zoomLevel));
	}
}
