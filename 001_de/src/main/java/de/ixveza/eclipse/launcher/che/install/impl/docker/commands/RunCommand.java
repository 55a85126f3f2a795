package de.ixveza.eclipse.launcher.che.install.impl.docker.commands;

import de.ixveza.eclipse.launcher.che.install.impl.docker.Docker;
import de.ixveza.eclipse.launcher.utils.IOUtils;
import de.ixveza.eclipse.launcher.utils.ProgressMonitor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Adapters the <tt>docker run [OPTIONS] IMAGE[:TAG|@DIGEST] [COMMAND] [ARG...]</tt> command by
 * providing methods to address (mostly) all command line options, and set the name of image and an
 * optional command and it's arguments.
 * <p>
 * The command execution returns the console output of the command.
 */
public class RunCommand extends AbstractCreateCommand< RunCommand, String > {
    /**
     * Options and image handling come from AbstractCreateCommand; this class adds "run", -d, -i
     * and --rm and returns the console output.
     */
    public RunCommand( Docker parentPart ) {
        super( parentPart );
    }

    @Override
    protected de.ixveza.eclipse.launcher.utils.ProcessBuilder init( de.ixveza.eclipse.launcher.utils.ProcessBuilder cmd ) {
        return cmd.arg( "run" );
    }

    /**
     * Adds the command line command <tt>-d</tt> to the command line execution. This will detach the
     * process after execution has been started. If active is set to <tt>false</tt> then the
     * argument is ignored.
     *
     * @param detach
     *            If set to <tt>true</tt></tt> then the argument is passed through
     *
     * @return this
     */
    public RunCommand detach( boolean detach ) {
        return flag( "-d", detach );
    }

    /**
     * Adds the command line command <tt>-i</tt> to the command line execution. This will keep the
     * process attached for interactive usage. If active is set to <tt>false</tt> then the argument
     * is ignored.
     *
     * @param interactive
     *            If set to <tt>true</tt></tt> then the argument is passed through
     *
     * @return this
     */
    public RunCommand interactive( boolean interactive ) {
        return flag( "-i", interactive );
    }

    /**
     * Adds the command line option <tt>--rm</tt> to the command line execution. This option
     * automatically removes the container when it exits. If active is set to <tt>false</tt> then
     * the argument is ignored.
     *
     * @param rm
     *            If set to <tt>true</tt> then the option is passed through
     *
     * @return this
     */
    public RunCommand rm( boolean rm ) {
        return booleanOption( "--rm", rm );
    }



    @Override
    protected String process( InputStream in, ProgressMonitor monitor ) throws IOException {
        return IOUtils.get()
                .readStringFromStream( in );
    }

}
