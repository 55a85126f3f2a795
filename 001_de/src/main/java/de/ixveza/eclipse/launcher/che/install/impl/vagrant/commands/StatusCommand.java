/*
 * Runs vagrant "status", optionally for one named machine, and reads the first recognizable
 * machine state from its text output. Lines are scanned in order, and nothing counts until the
 * "Current machine states:" header. After that, each non-blank line is matched against a "name
 * state (provider)" shape, and its state text is passed to Machine.MachineStatus.match.
 */
package de.ixveza.eclipse.launcher.che.install.impl.vagrant.commands;

import de.ixveza.eclipse.launcher.che.install.impl.commands.Command;
import de.ixveza.eclipse.launcher.che.install.impl.vagrant.Machine;
import de.ixveza.eclipse.launcher.che.install.impl.vagrant.Vagrant;
import de.ixveza.eclipse.launcher.utils.IOUtils;
import de.ixveza.eclipse.launcher.utils.ProcessBuilder;
import de.ixveza.eclipse.launcher.utils.ProgressMonitor;
import de.ixveza.eclipse.launcher.utils.Value;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StatusCommand extends Command<StatusCommand, Machine.MachineStatus> {
    
    /**
     * Group 1 is the first non-space run, group 2 is everything up to the opening parenthesis, and
     * group 3 is the text inside it. "default   running (virtualbox)" gives "default", "running"
     * plus any surplus blanks, and "virtualbox".
     */
    private static final Pattern STATUS_PATTERN = Pattern.compile("^(\\S+)\\s+\\b([^\\(]+)\\s+\\((.+)\\).*$");
    private static final int GROUP_BOXNAME = 1;
    private static final int GROUP_STATUS = 2;
    private static final int GROUP_PROVIDER = 3;
    
    private String name;

    public StatusCommand(Vagrant parentPart) {
        super(parentPart);
    }
    
    @Override
    protected ProcessBuilder init(ProcessBuilder cmd) {
        return cmd.arg("status");
    }
    
    @Override
    protected ProcessBuilder apply(ProcessBuilder cmd) {
        if (name != null) {
            cmd.arg(name);
        }
        return cmd;
    }
    
    public StatusCommand name(String name) {
        this.name = name;
        return this;
    }

    @Override
    protected Machine.MachineStatus process(InputStream in, ProgressMonitor monitor) throws IOException {
        final Value<Machine.MachineStatus> status = new Value<>();
        IOUtils.get().processStreamLines(in, new IOUtils.OutputProcessor() {
            
            // This flag is per stream. It is set once at the header and never reset, so lines
            // printed before the header are never parsed as machine rows.
            boolean inStatus = false;
            
            @Override
            public void line(String line) throws IOException {
                // Only the first row whose state is recognized is kept; every later line,
                // including rows for other machines, is ignored.
                if (status.get() != null) {
                    return;
                }
                line = line.trim();
                if (line.length() == 0) {
                    return;
                }
                if (line.startsWith("Current machine states:")) {
                    inStatus = true;
                } else if (inStatus) {
                    Matcher matcher = STATUS_PATTERN.matcher(line);
                    if (matcher.matches()) {
                        // The greedy group can keep blanks that come before the parenthesis, so
                        // the trim is needed before the name is looked up.
                        String statusName = matcher.group(GROUP_STATUS).trim();
                        Machine.MachineStatus boxStatus = Machine.MachineStatus.match(statusName);
                        // A state text that match() does not know leaves the result unset, and
                        // scanning continues with the next row.
                        if (boxStatus != null) {
                            status.set(boxStatus);
                        }
                    }
                }
            }
        });
        // Null when no row after the header carried a known status.
        return status.get();
    }

}
