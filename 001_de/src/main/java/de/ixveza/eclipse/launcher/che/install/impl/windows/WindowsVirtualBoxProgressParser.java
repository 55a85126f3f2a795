/*
 * Turns lines of the VirtualBox MSI install log into a completion fraction, using six full-line
 * patterns from 0.1 to 1.0. The table is built once in the constructor. calcProgress keeps the
 * last matched fraction between calls, starting at 0.0, and returns it unchanged for lines that
 * match nothing.
 */
package de.ixveza.eclipse.launcher.che.install.impl.windows;

import de.ixveza.eclipse.launcher.che.install.ProgressParser;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class WindowsVirtualBoxProgressParser implements ProgressParser {

    private Map<Pattern, Double> patternToProgress;
    private double lastProgress;

    public WindowsVirtualBoxProgressParser() {
        initPattern();
    }

    private void initPattern() {
        patternToProgress = new HashMap<Pattern, Double>();
        patternToProgress.put(Pattern.compile(".*Action start.*INSTALL.*"), 0.1);
        patternToProgress.put(Pattern.compile(".*Action start.*InstallFiles.*"), 0.3);
        patternToProgress.put(Pattern.compile(".*'file_VBoxEFI32.fd' is compressed.*"), 0.5);
        patternToProgress.put(Pattern.compile(".*'VBoxClient_x86' is compressed.*"), 0.7);
        patternToProgress.put(Pattern.compile(".*Action start.*MsiCleanupOnSuccess.*"), 0.8);
        patternToProgress.put(Pattern.compile(".*MSI.*-- Installation completed successfully.*"), 1.0);
    }

    @Override
    public Double calcProgress(String currentLine) {
        // If a line matched several patterns, the unspecified HashMap order would decide which
        // value wins.
        for (Map.Entry<Pattern, Double> pattern : patternToProgress.entrySet()) {
            if (pattern.getKey().matcher(currentLine).matches()) {
                lastProgress = pattern.getValue();
            }
        }
        return lastProgress;
    }
}
