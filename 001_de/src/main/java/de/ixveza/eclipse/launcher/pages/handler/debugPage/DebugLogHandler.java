/*
 * Opens each log file that LogFiles collects with the desktop's default application and returns
 * true, even when no files are collected.
 */
package de.ixveza.eclipse.launcher.pages.handler.debugPage;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.pages.handler.SimpleActionHandler;
import de.ixveza.eclipse.launcher.utils.LogFiles;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

public class DebugLogHandler extends SimpleActionHandler {
    @Override
    public Object action(Launcher launcher, String id, String... parameters) {
        try {
            for (File logFile : LogFiles.collectLogFiles(launcher)) {
                Desktop.getDesktop().open(logFile);
            }
            return true;
        } catch (IOException e) {
            // An IOException stops the loop and is rethrown unchecked, so files after the failing
            // one are not opened.
            throw new RuntimeException(e);
        }
    }
}
