/*
 * Root of a command chain that carries the executable and environment instead of options. apply is
 * final and returns the builder unchanged, so option entries on a root part never produce
 * arguments, and child parts start from the executable and environment set here.
 */
package de.ixveza.eclipse.launcher.che.install.impl.commands;

import de.ixveza.eclipse.launcher.utils.ProcessBuilder;

import java.util.Map;

public abstract class AbstractRootCommand<T extends AbstractRootCommand<T>> extends AbstractCommandPart<T> {

    protected ProcessBuilder cmd;

    public AbstractRootCommand(ProcessBuilder cmd) {
        super(cmd);
    }

    public AbstractRootCommand(AbstractCommandPart<?> parentPart) {
        super(parentPart);
    }

    @Override
    protected ProcessBuilder init(ProcessBuilder cmd) {
        // Runs inside the base constructor. The builder returned by inheritEnv(false) is kept in
        // this class's own cmd field, which the executable and env methods edit, while the base
        // class keeps the builder passed in.
        this.cmd = cmd.inheritEnv(false);
        return cmd;
    }

    @Override
    protected final ProcessBuilder apply(ProcessBuilder cmd) {
        return cmd;
    }

    public T executable(String executable) {
        cmd.command(executable);
        return (T) this;
    }

    public ProcessBuilder env(String key, String value) {
        return cmd.env(key, value);
    }

    public Map<String, String> env() {
        return cmd.getEnv();
    }

    public ProcessBuilder env(String... env) {
        return cmd.env(env);
    }

    public ProcessBuilder env(Map<String, String> env) {
        return cmd.env(env);
    }

    public String executable() {
        return cmd.getCommand();
    }

}
