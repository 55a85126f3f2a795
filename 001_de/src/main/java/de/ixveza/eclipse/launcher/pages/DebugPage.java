/*
 * Page for debugging that registers its three debug action handlers in the constructor, so they
 * exist before any init.
 */
package de.ixveza.eclipse.launcher.pages;

import de.ixveza.eclipse.launcher.pages.handler.DebugHandler;
import de.ixveza.eclipse.launcher.pages.handler.debugPage.DebugLogHandler;
import de.ixveza.eclipse.launcher.pages.handler.debugPage.DebugPageHandler;

public class DebugPage extends Page<DebugPage> {

	public DebugPage() {
		registerAction("debug", new DebugHandler());
		registerAction("debug-page", new DebugPageHandler());
		registerAction("debug-log", new DebugLogHandler());
	}

}
