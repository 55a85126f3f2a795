/*
 * Runs vagrant "up" and turns its console output into progress on the caller's monitor. apply()
 * turns each nullable setting into a flag and leaves out any setting that is null. process()
 * strips ANSI control codes and follows the boot phase through a table of expected lines up to
 * "Running provisioner". It then either passes the rest of the stream to a provisioning parser or
 * drains it. Both protected factories return null here, so provisioning progress exists only when
 * a subclass supplies both.
 */
package de.ixveza.eclipse.launcher.che.install.impl.vagrant.commands;

import de.ixveza.eclipse.launcher.che.install.impl.commands.Command;
import de.ixveza.eclipse.launcher.che.install.impl.commands.io.AnsiControlFilterStream;
import de.ixveza.eclipse.launcher.che.install.impl.commands.io.ExpectedOutputProgress;
import de.ixveza.eclipse.launcher.che.install.impl.commands.io.ProgressParser;
import de.ixveza.eclipse.launcher.che.install.impl.vagrant.Vagrant;
import de.ixveza.eclipse.launcher.utils.Commons;
import de.ixveza.eclipse.launcher.utils.IOUtils;
import de.ixveza.eclipse.launcher.utils.ProcessBuilder;
import de.ixveza.eclipse.launcher.utils.ProgressMonitor;
import de.ixveza.eclipse.launcher.utils.SubProgressMonitor;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;

public class UpCommand extends Command<UpCommand, Void> {
    
    private String name;
    /**
     * Because of this default, "--provider virtualbox" is passed unless provider(null) is called.
     */
    private String provider = "virtualbox";
    /**
     * The Boolean settings have three states: null omits the flag, TRUE adds it, and FALSE adds
     * its "--no-" form.
     */
    private Boolean provision;
    private Boolean parallel;
    private Boolean destroyOnError;
    private Boolean installProvider;

    public UpCommand(Vagrant parentPart) {
        super(parentPart);
    }
    
    @Override
    protected ProcessBuilder init(ProcessBuilder cmd) {
        return cmd.arg("up");
    }
    
    @Override
    protected ProcessBuilder apply(ProcessBuilder cmd) {
        return cmd //
        .optionalArgs(provider != null, "--provider", provider)
        .optionalArg(installProvider != null, booleanOption("--install-provider", installProvider))
        .optionalArg(provision != null, booleanOption("--provision", provision))
        .optionalArg(parallel != null, booleanOption("--parallel", parallel))
        .optionalArg(destroyOnError != null, booleanOption("--destroy-on-error", destroyOnError))
        .optionalArg(name);
    }
    
    private String booleanOption(String option, Boolean value) {
        if (Boolean.FALSE.equals(value)) {
            // For example, "--provision" with FALSE becomes "--no-provision"; the option must
            // start with two hyphens for the cut to land right.
            return "--no-" + option.substring(2); // cut off leading hyphens
        }
        return option;
    }
    
    public UpCommand name(String name) {
        this.name = name;
        return this;
    }
    
    public UpCommand provider(String provider) {
        this.provider = provider;
        return this;
    }

    public UpCommand provision(Boolean provision) {
        this.provision = provision;
        return this;
    }
    
    public UpCommand parallel(Boolean parallel) {
        this.parallel = parallel;
        return this;
    }
    
    public UpCommand destroyOnError(Boolean destroyOnError) {
        this.destroyOnError = destroyOnError;
        return this;
    }
    
    public UpCommand installProvider(Boolean installProvider) {
        this.installProvider = installProvider;
        return this;
    }
    
    @Override
    protected Void process(InputStream in, ProgressMonitor monitor) throws IOException {
        monitor.setCurrentTaskName("Starting machine");
        SubProgressMonitor provisioningProgress = createProvisioningProgress(monitor);
        // give provisioning 70% share
        double subMonitorPercentage = provisioningProgress != null ? provisioningProgress.getSubMonitorPercentage() : 0.7;
        // The boot phase gets whatever share remains: with the default 0.7, it runs on a 0.3
        // sub-monitor, so reaching its own 1.0 fills 30% of the parent.
        ProgressMonitor initProgress = new SubProgressMonitor(monitor, 1.0 - subMonitorPercentage);
        // The filter removes terminal control sequences so the line matchers see plain text. The
        // boot table and the provisioning parser then read this same filtered stream one after the
        // other.
        try (InputStream filtered = new AnsiControlFilterStream(in)) {
            // Stops at the line whose message starts with "Running provisioner", leaving the rest
            // of the stream unread for the provisioning step.
            runInitProgress(filtered, initProgress);
            ProgressParser provisioningProgressParser = null;
            if (provisioningProgress != null) {
                provisioningProgressParser = createProvisioningProgressParser();
            }
            if (provisioningProgressParser == null) {
                // exhaust stream
                monitor.workDone(Double.NaN);
                IOUtils.get().exhaust(in);
            } else {
                provisioningProgressParser.run(filtered, provisioningProgress);
            }
        }
        // Completion is reported here on every path, so the monitor reaches 1.0 even when some
        // expected lines never appeared.
        monitor.workDone(1.0);
        monitor.done();
        return null;
    }

    private void runInitProgress(InputStream in, ProgressMonitor monitor) throws IOException {
        // The table gives each known output line a fraction of the boot phase, in the order
        // vagrant prints them, with skipping allowed. The numbers chain together: 0.014 + 100 ×
        // 0.00291 = 0.305, where the import percentage meets "Checking if box", and 0.3675 +
        // 0.5475 = 0.915, where the retry span meets "Machine booted and ready".
        new ExpectedOutputProgress() {
            
            // Caches the last line and its extracted message, because progress() and done() both
            // call message() on the same line; the regex then runs once per line instead of twice.
            private String lastMessage;
            private String lastLine;

            @Override
            protected double progress(String line) {
                String message = message(line);
                // Lines matching Command.MESSAGE_PATTERN are judged by their captured group 1 and
                // other lines by their raw text, so prefix expectations compare against the bare
                // message.
                return message == null ? super.progress(line) : super.progress(message);
            }
            
            @Override
            protected String message(String line) {
                if (line.equals(lastLine)) {
                    return lastMessage;
                }
                Matcher matcher = Command.MESSAGE_PATTERN.matcher(line);
                lastMessage = matcher.matches() ? matcher.group(1) : null;
                lastLine = line;
                return lastMessage;
            }
            
            @Override
            protected String formatMessage(String message, int percent) {
                String task = "Initializing Che VM";
                String formattedMessage = super.formatMessage(message, percent);
                if (Commons.isEmpty(formattedMessage)) {
                    return task;
                } 
                // A formatted message "Booting" gives "Initializing Che VM: Booting"; an empty one
                // gives just the task name.
                return String.format("%s: %s", task, formattedMessage);
            }
            
            @Override
            protected boolean done(String line) {
                String message = message(line);
                if (message == null) {
                    message = line;
                }
                // Ending here, rather than at the stream's end, keeps the provisioner output for
                // the parser that follows.
                return message.startsWith("Running provisioner");
            }
            
        }.allowSkip(true)
        .expectPrefix("Importing base box", 0.014)
        .expect(new ExpectedOutputProgress.PercentagePatternExpectation(PROGRESS_PATTERN, 1, 0.014, 0.00291)) // 1,40%
        .expectPrefix("Checking if box", 0.305)
        .expectPrefix("Setting the name of the VM", 0.32)
        .expectMatch(".*network interfaces.*", 0.34)
        .expectPrefix("Booting", 0.3475)
        .expectPrefix("Waiting for machine to boot", 0.3675)
        .expect(new ExpectedOutputProgress.DelegatingMultiExpectation(new ExpectedOutputProgress.PatternExpectation(".*Retrying.*", 1d), 0.3675, 0.25, 0.5475000000000001))
        .expectPrefix("Machine booted and ready", 0.915)
        .expectPrefix("Configuring and enabling network interfaces", 0.9425)
        .expectPrefix("Mounting shared folders", 0.985)
        .expectPrefix("Running provisioner", 1.0)
        .run(in, monitor);
    }
    
    /**
     * Subclass hook. When it returns null, the boot phase still gets only 0.3 of the monitor, and
     * the rest arrives in one step at the final workDone(1.0).
     */
    protected SubProgressMonitor createProvisioningProgress(ProgressMonitor monitor) {
        return null;
    }
    
    /**
     * Consulted only when createProvisioningProgress returned a monitor; if this returns null
     * anyway, the stream is drained just as when there is no provisioning.
     */
    protected ProgressParser createProvisioningProgressParser() {
        return null;
    }

}
