/*
 * Stand-in for the commercial JxBrowser renderer; the JavaFX node that shows a browser.
 */
package com.teamdev.jxbrowser.chromium.javafx;

import javafx.scene.layout.StackPane;

public class BrowserView extends StackPane {
}
