/*
 * Builds a vagrant "ssh" invocation that runs one command non-interactively and returns its output
 * as a stream. The setters record the target name, the "-c" command, the "-p" flag and extra raw
 * ssh arguments. validate() requires a non-empty command. apply() then appends the name and, after
 * a "--" separator, the raw ssh arguments.
 */
package de.ixveza.eclipse.launcher.che.install.impl.vagrant.commands;

import de.ixveza.eclipse.launcher.che.install.impl.commands.AbstractCommandPart;
import de.ixveza.eclipse.launcher.che.install.impl.commands.Command;
import de.ixveza.eclipse.launcher.che.install.impl.vagrant.Vagrant;
import de.ixveza.eclipse.launcher.utils.Commons;
import de.ixveza.eclipse.launcher.utils.ProcessBuilder;
import de.ixveza.eclipse.launcher.utils.ProgressMonitor;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SshCommand extends Command.StreamOutputCommand<SshCommand> {
    
    private String name;
    /**
     * Created lazily by sshOptions(), so it stays null until the first sshOption call; apply()
     * therefore checks for null as well as empty.
     */
    private List<String> sshOptions;

    public SshCommand(Vagrant parentPart) {
        super(parentPart);
    }

    @Override
    protected ProcessBuilder init(ProcessBuilder cmd) {
        return cmd.arg("ssh");
    }
    
    protected List<String> sshOptions() {
        if (sshOptions == null) {
            sshOptions = new ArrayList<>();
        }
        return sshOptions;
    }
    
    public SshCommand sshOption(String option) {
        sshOptions().add(option);
        return this;
    }
    
    public SshCommand name(String name) {
        this.name = name;
        return this;
    }
    
    public SshCommand command(String command) {
        return option("-c", command);
    }
    
    public SshCommand plain(boolean plain) {
        return flag("-p", plain);
    }
    
    @Override
    protected void validate() {
        // The command is looked up by its option key, so it only counts if it was set through
        // command(); a missing option and a value that renders as an empty string both fail.
        AbstractCommandPart.Option<?> command = (AbstractCommandPart.Option<?>) options().get("-c");
        if (command == null || Commons.isEmpty(Commons.toString(command.getValue()))) {
            throw new IllegalStateException("A <command> is required for non-interactive ssh connection");
        }
    }

    @Override
    protected de.ixveza.eclipse.launcher.utils.ProcessBuilder apply(de.ixveza.eclipse.launcher.utils.ProcessBuilder cmd) {
        cmd = super.apply(cmd).optionalArg(name);
        // The "--" is added only when there is at least one extra; for example, name "default"
        // with extras "-L" and "8080:localhost:8080" ends as "default -- -L 8080:localhost:8080".
        if (sshOptions != null && !sshOptions.isEmpty()) {
            cmd = cmd.arg("--").args(sshOptions);
        }
        return cmd;
    }
    
    @Override
    public InputStream exec(ProgressMonitor monitor) throws IOException, InterruptedException {
        return super.exec(monitor);
    }

}
