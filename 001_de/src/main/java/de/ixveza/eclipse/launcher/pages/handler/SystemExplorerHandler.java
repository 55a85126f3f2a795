/*
 * Opens the path given as the first parameter in the system file explorer. Nothing happens if the
 * parameter is missing or null, or if the path does not exist.
 */
package de.ixveza.eclipse.launcher.pages.handler;

import de.ixveza.eclipse.launcher.Launcher;

import java.io.File;

public class SystemExplorerHandler extends SimpleActionHandler {
    @Override
    public Object action(Launcher launcher, String id, String... parameters) {
        if (parameters.length > 0 && parameters[0] != null) {
            File toOpen = new File(parameters[0]);
            if (toOpen.exists()) {
                // A file is shown through its folder, so "/a/b.txt" opens "/a".
                if (toOpen.isFile()) {
                    toOpen = toOpen.getParentFile();
                }
                launcher.openWithSystemExplorer(toOpen);
            }
        }
        return null;
    }
}
