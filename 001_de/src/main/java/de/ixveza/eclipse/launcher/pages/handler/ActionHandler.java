/*
 * Handles one page action, given its id and string arguments, and returns any result.
 */
package de.ixveza.eclipse.launcher.pages.handler;

import de.ixveza.eclipse.launcher.pages.Page;

public interface ActionHandler<P extends Page<?>> {
	
	Object action(P page, String id, String... args) throws Exception;

}
