/*
 * Turns one line of text into a progress value given as a Double.
 */
package de.ixveza.eclipse.launcher.che.install;

public interface ProgressParser {
    Double calcProgress(String line);
}
