package de.ixveza.eclipse.launcher.che.install.impl.docker.commands;

import de.ixveza.eclipse.launcher.che.install.impl.commands.Command;
import de.ixveza.eclipse.launcher.che.install.impl.docker.Docker;
import de.ixveza.eclipse.launcher.che.install.impl.docker.DockerContainer;
import de.ixveza.eclipse.launcher.utils.IOUtils;
import de.ixveza.eclipse.launcher.utils.ProgressMonitor;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Encapsulates the <tt>docker start [OPTIONS] CONTAINER [CONTAINER...]</tt> command.
 */
public class StartCommand extends Command< StartCommand, String > {
    private List< String > containers;

    public StartCommand( Docker parentPart ) {
        super( parentPart );
    }

    @Override
    protected de.ixveza.eclipse.launcher.utils.ProcessBuilder init( de.ixveza.eclipse.launcher.utils.ProcessBuilder cmd ) {
        return cmd.arg( "start" );
    }

    /**
     * The list is created lazily on first use, so containers stays null until a container is
     * added.
     */
    protected List< String > containers() {
        if ( containers == null ) {
            containers = new ArrayList<>();
        }
        return containers;
    }

    /**
     * Adds a single container reference argument.
     *
     * @param container The container
     *
     * @return this
     */
    public StartCommand container( DockerContainer container ) {
        // Adds the container's reference string, the same form as a name or ID.
        return container( container.getReference() );
    }

    /**
     * Adds a single container reference argument.
     *
     * @param name Container name or ID
     *
     * @return this
     */
    public StartCommand container( String name ) {
        containers().add( name );
        return this;
    }

    /**
     * Adds the command line option <tt>-a</tt> to the command line execution. This flag will attach
     * this container to the console for direct output. Using the <tt>interactive</tt> flag
     * (
     * {@linkplain #interactive(boolean)}) will also attach the process' <tt>input</tt> but is
     * normally neither required nor supported by this adapter.
     *
     * @param attach
     *            Set to <tt>true</tt> to add the flag
     *
     * @return this
     */
    public StartCommand attach( boolean attach ) {
        return flag( "-a", attach );
    }

    /**
     * Adds the command line option <tt>-i</tt> to the command line execution. This option
     * attaches the process' input stream and starts in interactive mode. Note that this is also
     * not what you are looking for because this is already taken care of by the shell adapter and
     * the <tt>stdin</tt> will be pushed through automatically.
     *
     * @param interactive
     *            Set to <tt>true</tt> to add the flag
     *
     * @return this
     */
    public StartCommand interactive( boolean interactive ) {
        return flag( "-i", interactive );
    }



    @Override
    protected void validate() {
        // At least one container reference is required, so "docker start" never runs without a
        // target.
        if ( (containers == null) || (containers.isEmpty()) ) {
            throw new IllegalStateException( "Need one or more <container> names to start" );
        }
    }

    @Override
    protected de.ixveza.eclipse.launcher.utils.ProcessBuilder apply( de.ixveza.eclipse.launcher.utils.ProcessBuilder cmd ) {
        // Container references follow all options, in the order they were added.
        return super.apply( cmd ).args( containers );
    }

    @Override
    protected String process( InputStream in, ProgressMonitor monitor ) throws IOException {
        // Returns the complete console output as a single string.
        return IOUtils.get().readStringFromStream( in );
    }
}
