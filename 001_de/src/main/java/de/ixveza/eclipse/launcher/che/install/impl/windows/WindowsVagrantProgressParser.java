/*
 * Maps lines of the Vagrant MSI install log to a completion fraction from 0.1 to 1.0. The
 * constructor builds the pattern table once. calcProgress is called for each line and keeps the
 * last matched fraction in a field, so one instance should follow one log.
 */
package de.ixveza.eclipse.launcher.che.install.impl.windows;

import de.ixveza.eclipse.launcher.che.install.ProgressParser;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class WindowsVagrantProgressParser implements ProgressParser {

    /**
     * Each pattern must match the whole line, because calcProgress uses matches() rather than
     * find().
     */
    private Map<Pattern, Double> patternToProgress;
    /**
     * Starts at 0.0. Lines that match no pattern return the previous value, which can also move
     * backward if an earlier marker line shows up again.
     */
    private double lastProgress;

    public WindowsVagrantProgressParser() {
        initPattern();
    }

    private void initPattern() {
        patternToProgress = new HashMap<Pattern, Double>();
        patternToProgress.put(Pattern.compile(".*Action start.*INSTALL.*"), 0.1);
        patternToProgress.put(Pattern.compile(".*Action start.*MigrateFeatureStates.*"), 0.2);
        patternToProgress.put(Pattern.compile(".*Action start.*InstallInitialize.*"), 0.3);
        patternToProgress.put(Pattern.compile(".*ActionStart\\(Name=CreateFolders.*"), 0.4);
        patternToProgress.put(Pattern.compile(".*FileCopy\\(SourceName=Script\\.pm.*"), 0.5);
        patternToProgress.put(Pattern.compile(".*FileCopy\\(SourceName=bnm5qsxe\\.htm.*"), 0.6);
        patternToProgress.put(Pattern.compile(".*FileCopy\\(SourceName=ntpath\\.py.*"), 0.7);
        patternToProgress.put(Pattern.compile(".*FileCopy\\(SourceName=cfociywz\\.pm.*"), 0.8);
        patternToProgress.put(Pattern.compile(".*FileCopy\\(SourceName=rbiinata\\.rb.*"), 0.9);
        patternToProgress.put(Pattern.compile(".*MSI.*-- Installation completed successfully.*"), 1.0);
    }

    @Override
    public Double calcProgress(String currentLine) {
        // HashMap order is unspecified, so a line matching two patterns would take whichever comes
        // last in that order. For example, "Action start 12:00: InstallInitialize" matches only
        // the 0.3 pattern, because INSTALL is case-sensitive.
        for (Map.Entry<Pattern, Double> pattern : patternToProgress.entrySet()) {
            if (pattern.getKey().matcher(currentLine).matches()) {
                lastProgress = pattern.getValue();
            }
        }
        return lastProgress;
    }
}
