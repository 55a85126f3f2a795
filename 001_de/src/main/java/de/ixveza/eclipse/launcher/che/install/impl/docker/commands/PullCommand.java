/*
 * Builds and runs docker pull for one image. init adds the pull subcommand, name() stores the
 * image reference, and validate refuses to run without it. apply appends the name after the
 * inherited options, and process feeds the console output to a PullProgress that drives the
 * monitor.
 */
package de.ixveza.eclipse.launcher.che.install.impl.docker.commands;

import de.ixveza.eclipse.launcher.che.install.impl.commands.Command;
import de.ixveza.eclipse.launcher.che.install.impl.docker.Docker;
import de.ixveza.eclipse.launcher.utils.Commons;
import de.ixveza.eclipse.launcher.utils.ProgressMonitor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Encapsulates the <tt>docker pull name[:tag]</tt> command.
 */
public class PullCommand extends Command< PullCommand, Void > {
    private String name;



    public PullCommand( Docker parentPart ) {
        super( parentPart );
    }

    @Override
    protected de.ixveza.eclipse.launcher.utils.ProcessBuilder init( de.ixveza.eclipse.launcher.utils.ProcessBuilder cmd ) {
        return cmd.arg( "pull" );
    }

    /**
     * Sets the name argument. Can also contain a tag.
     *
     * @param name Image name to pull
     *
     * @return this
     */
    public PullCommand name( String name ) {
        this.name = name;
        return this;
    }

    @Override
    protected de.ixveza.eclipse.launcher.utils.ProcessBuilder apply( de.ixveza.eclipse.launcher.utils.ProcessBuilder cmd ) {
        return super.apply( cmd )
                .arg( name );
    }

    @Override
    protected void validate() {
        // A null or empty name throws here, so the command never starts without an image argument.
        if ( Commons.isEmpty( name ) ) {
            throw new IllegalStateException( "No image <name> specified." );
        }
    }

    @Override
    protected Void process( InputStream in, ProgressMonitor monitor ) throws IOException {
        new PullProgress().run( in, monitor );
        // The pull yields no value; its output is used only for progress reporting.
        return null;
    }
}
