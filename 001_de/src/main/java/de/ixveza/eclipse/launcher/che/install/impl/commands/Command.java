/*
 * Runs the process built from a chain of command parts and turns its standard output into a typed
 * result. exec validates the command, builds the argument list through doApply and sends stderr to
 * a temporary file. doExec then lets the subclass's process method parse stdout before waiting for
 * the exit code, and a nonzero code raises CommandException with the stderr text. The nested
 * classes cover common result shapes: the first non-empty line, the first matching line, one value
 * per line, or the raw output, optionally as a live stream that checks the exit code on each read.
 */
package de.ixveza.eclipse.launcher.che.install.impl.commands;

import de.ixveza.eclipse.launcher.utils.IOUtils;
import de.ixveza.eclipse.launcher.utils.LogManager;
import de.ixveza.eclipse.launcher.utils.ProcessBuilder;
import de.ixveza.eclipse.launcher.utils.ProgressMonitor;
import de.ixveza.eclipse.launcher.utils.Value;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.regex.Pattern;

public abstract class Command<C extends Command<C, V>, V> extends AbstractCommandPart<C> {

    /**
     * Finds lines containing Progress: NN%; for "... Progress: 45%" group 1 is 45.
     */
    public static final Pattern PROGRESS_PATTERN = Pattern.compile(".*\\bProgress: (\\d+)%.*$");

    public static final int GROUP_PROGRESS_PERCENT = 1;

    /**
     * Matches lines of the form ==> name: text; for "==> default: Booting VM" group 1 is Booting
     * VM.
     */
    public static final Pattern MESSAGE_PATTERN = Pattern.compile("^==> [^:]+:\\s*(.+)$");

    public static final int GROUP_MESSAGE = 1;

    /**
     * Simple command that reads first non-empty line of output text
     */
    public static class FirstLineCommand<C extends FirstLineCommand<C>> extends Command<C, String> {

        public FirstLineCommand(AbstractCommandPart<?> parentPart) {
            super(parentPart);
        }

        @Override
        protected String process(final InputStream in, ProgressMonitor monitor) throws IOException {
            final Value<String> value = new Value<>();
            IOUtils.get().processStreamLines(in, new IOUtils.OutputProcessor() {
                @Override
                public void line(String line) throws IOException {
                    String valueStr = value.get();
                    // we need at least one non-empty line
                    if ((valueStr == null) || "".equals(valueStr)) {
                        line = line.trim();
                        value.set(line);
                    }
                }
            });
            return value.get();
        }

    }

    /**
     * Simple command that takes the first line of output matching a specific pattern
     */
    public static abstract class ExpectedLineCommand<C extends ExpectedLineCommand<C, V>, V> extends Command<C, V> {

        public ExpectedLineCommand(AbstractCommandPart<?> parentPart) {
            super(parentPart);
        }

        @Override
        protected V process(final InputStream in, ProgressMonitor monitor) throws IOException {
            final Value<String> value = new Value<>();
            IOUtils.get().processStreamLines(in, new IOUtils.OutputProcessor() {
                @Override
                public void line(String line) throws IOException {
                    line = line.trim();
                    String valueStr = value.get();
                    if ((valueStr == null) && matches(line)) {
                        value.set(line);
                    }
                }
            });
            return translate(value.get());
        }

        protected abstract boolean matches(String line);

        protected abstract V translate(String line);

    }

    /**
     * Simple command that translates all output lines into separate values of the result;
     * lines translated to null are skipped
     */
    public static abstract class ListLinesCommand<C extends ListLinesCommand<C, V>, V>
            extends Command<C, List<V>> {

        public ListLinesCommand(AbstractCommandPart<?> parentPart) {
            super(parentPart);
        }

        @Override
        protected List<V> process(InputStream in, ProgressMonitor monitor) throws IOException {
            final List<V> values = new ArrayList<>();
            IOUtils.get().processStreamLines(in, new IOUtils.OutputProcessor() {
                @Override
                public void line(String line) throws IOException {
                    line = line.trim();
                    V value = translate(line);
                    if (value != null) {
                        values.add(value);
                    }
                }
            });
            return values;
        }

        protected abstract V translate(String line);

    }

    /**
     * Simple command that provides {@link InputStream} on its stdout
     */
    public static class StreamOutputCommand<C extends StreamOutputCommand<C>>
            extends Command<C, InputStream> {

        /**
         * False by default, which buffers the full output before the exit code is checked.
         */
        private boolean liveStream;

        public StreamOutputCommand(AbstractCommandPart<?> parentPart) {
            super(parentPart);
        }

        public C liveStream(boolean live) {
            this.liveStream = live;
            return self();
        }

        @Override
        InputStream doExec(Process process, ProcessBuilder cmd, InputStream in, File stderrLog,
                ProgressMonitor monitor)
                throws IOException, InterruptedException, CommandException {
            // The live stream is returned without waiting for the process. exec recognises it and
            // leaves stdout open and the stderr file in place, so the caller must close the
            // stream.
            if (liveStream) {
                return new LiveStreamingProcessInputStream(in, process, cmd, stderrLog);
            } else {
                // fall back to the default behavior
                return super.doExec(process, cmd, in, stderrLog, monitor);
            }
        }

        @Override
        protected InputStream process(InputStream in, ProgressMonitor monitor) throws IOException {
            // Holds the entire stdout in memory; it is read completely before doExec waits for the
            // exit code.
            ByteArrayOutputStream cache = new ByteArrayOutputStream();
            IOUtils.get().copy(in, cache);
            return new ByteArrayInputStream(cache.toByteArray());
        }

    }

    /**
     * Wraps the stdout of a running process so that every read, skip and available call first
     * polls the exit code. Once the process has ended with a nonzero code, these calls throw
     * CommandException instead of returning the remaining output.
     */
    private final static class LiveStreamingProcessInputStream extends FilterInputStream {

        private final Process process;

        private final ProcessBuilder cmd;

        private final File stderrLog;

        private LiveStreamingProcessInputStream(InputStream in, Process process, ProcessBuilder cmd,
                File stderrLog) {
            super(in);
            this.process = process;
            this.cmd = cmd;
            this.stderrLog = stderrLog;
        }

        @Override
        public int read() throws IOException {
            checkProcess();
            return super.read();
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            checkProcess();
            return super.read(b, off, len);
        }

        @Override
        public long skip(long n) throws IOException {
            checkProcess();
            return super.skip(n);
        }

        @Override
        public int available() throws IOException {
            checkProcess();
            return super.available();
        }

        @Override
        public void close() throws IOException {
            // This stream owns the stderr file, since exec does not delete it for a live stream.
            super.close();
            IOUtils.get().delete(stderrLog);
        }

        private void checkProcess() throws CommandException {
            try {
                // exitValue throws IllegalThreadStateException while the process runs, so calls
                // pass through until it exits.
                int exitCode = process.exitValue();
                Command.checkExitCode(exitCode, cmd, stderrLog);
            } catch (IllegalThreadStateException e) {
                // process still running ;)
            }
        }

    }

    public Command(AbstractCommandPart<?> parentPart) {
        super(parentPart);
    }

    public V exec(ProgressMonitor monitor) throws IOException, InterruptedException {
        // validate runs before the argument list is built or any process is started.
        validate();

        ProcessBuilder cmd = doApply();
        // Only the file name of the executable is used, as part of the temp file prefix.
        File executable = new File(cmd.getCommand());
        // stderr goes to a temp file rather than a pipe, so it cannot fill up and stall the
        // process while stdout is read. Its text goes into the failure message, and the file is
        // deleted afterwards; a live stream closes stdout and deletes the file when it is closed.
        File stderrLog = File.createTempFile(String.format("ixveza-%s-stderr-", executable.getName()), ".log");

        cmd.redirectError(stderrLog);
        final Process process = cmd.exec(false); // begins executing the program
        V value = null;
        try {
            final InputStream in = process.getInputStream();
            try {
                value = doExec(process, cmd, in, stderrLog, monitor);
                // A null monitor is allowed; done is reported only after doExec returns without an
                // exception.
                if (monitor != null) {
                    monitor.done();
                }
                return value;
            } finally {
                // If doExec throws, value stays null, so the stream is closed and the file
                // deleted. Only a live stream result skips both steps.
                if (!(value instanceof LiveStreamingProcessInputStream)) {
                    in.close();
                }
            }
        } finally {
            if (!(value instanceof LiveStreamingProcessInputStream)) {
                IOUtils.get().delete(stderrLog);
            }
        }
    }

    V doExec(final Process process, ProcessBuilder cmd, InputStream in, File stderrLog,
            ProgressMonitor monitor) throws IOException, InterruptedException, CommandException {
        // Stdout is read to the end before waitFor, because a process can block on a full output
        // pipe and waitFor would then never return. A parsed value is thrown away if the exit code
        // turns out nonzero.
        V value = process(in, monitor);
        int exitCode = process.waitFor();
        checkExitCode(exitCode, cmd, stderrLog);
        return value;
    }

    private static void checkExitCode(int exitCode, ProcessBuilder cmd, File stderrLog)
            throws CommandException {
        // Only exit code 0 counts as success. A failure is logged at SEVERE and thrown with the
        // command text, the exit code and the stderr contents.
        if (exitCode != 0) {
            String commandDescription = cmd.toString();
            String stderr = readOutput(stderrLog);
            LogManager.get().log(Level.SEVERE,
                    "Command {0} exited with {1}. Error output was: {2}", commandDescription,
                    exitCode, stderr);
            throw new CommandException(commandDescription, exitCode, stderr);
        }
    }

    private static String readOutput(File stderrLog) {
        try {
            // A read failure yields a placeholder text, so the exit-code error is still reported.
            try (FileInputStream in = new FileInputStream(stderrLog)) {
                return IOUtils.get().readStringFromStream(in);
            }
        } catch (IOException ex) {
            LogManager.get().log(Level.SEVERE, "Failed to read stderr from file " + stderrLog.getAbsolutePath(), ex);
            return "<error reading stderr>";
        }
    }

    protected void validate() {
        // overwrite to check if command is complete
    }

    /**
     * Runs while the process may still be running and before its exit code is known.
     */
    protected abstract V process(InputStream in, ProgressMonitor monitor) throws IOException;

}
