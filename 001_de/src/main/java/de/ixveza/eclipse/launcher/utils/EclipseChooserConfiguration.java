package de.ixveza.eclipse.launcher.utils;

import javafx.stage.FileChooser;

/**
 * File dialog configuration that only offers the Eclipse executable of the running OS:
 * "eclipse.exe" on Windows, an application bundle on Mac OS X, "eclipse" elsewhere.
 */
public class EclipseChooserConfiguration extends ChooserConfiguration {

	public EclipseChooserConfiguration() {
		OSUtils os = OSUtils.get();
		String pattern = os.IS_OS_WINDOWS ? "eclipse.exe" : (os.IS_OS_MAC_OSX ? "*.app" : "eclipse");
		getExtensionFilter().add(new FileChooser.ExtensionFilter("Eclipse (" + pattern + ")", pattern));
	}
}
