/*
 * Runs docker -v and turns the first matching output line into an OSGiVersion. The result is
 * stored in a static field shared by every instance. Each exec overwrites it, and cached() runs
 * the command only while that field is still null.
 */
package de.ixveza.eclipse.launcher.che.install.impl.docker.commands;

import de.ixveza.eclipse.launcher.che.install.impl.commands.Command;
import de.ixveza.eclipse.launcher.che.install.impl.docker.Docker;
import de.ixveza.eclipse.launcher.utils.Commons;
import de.ixveza.eclipse.launcher.utils.ProgressMonitor;
import de.ixveza.eclipse.launcher.utils.p2.OSGiVersion;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Encapsulates Docker's <tt>version</tt> command returning the version string.
 */
public class VersionCommand extends Command.ExpectedLineCommand< VersionCommand, OSGiVersion > {
    /**
     * "Docker version 1.12.3, build 6b644ec" gives group 1 "1.12.3" and group 2 "6b644ec"; the
     * build part is optional.
     */
    static private final Pattern DOCKER_VERSION_PATTERN =
            Pattern.compile( "Docker version (\\d+\\.\\d+(?:\\.\\d+)?\\w*)(?:, build (\\w+))?" );
    /**
     * Used when the line lacks the "Docker version" prefix. It finds the first digits.digits
     * version anywhere in the line, plus an optional word after a later "build ".
     */
    static private final Pattern DOCKER_VERSION_FALLBACK_PATTERN =
            Pattern.compile( "(\\d+\\.\\d+(?:\\.\\d+)?\\w*)(?:.*build (\\w+))?" );

    protected static OSGiVersion cached;



    public VersionCommand( Docker parentPart ) {
        super( parentPart );
    }

    @Override
    protected de.ixveza.eclipse.launcher.utils.ProcessBuilder init( de.ixveza.eclipse.launcher.utils.ProcessBuilder cmd ) {
        return cmd.arg( "-v" );
    }

    /**
     * Only a call made while nothing is stored runs the process; later calls return the same
     * stored object.
     */
    public OSGiVersion cached() throws IOException, InterruptedException {
        if ( cached == null ) {
            cached = exec( null );
        }
        return cached;
    }

    @Override
    protected boolean matches( String line ) {
        return !Commons.isEmpty( line )
                && ( DOCKER_VERSION_PATTERN.matcher( line ).find()
                        // try fallback
                        || DOCKER_VERSION_FALLBACK_PATTERN.matcher( line ).find() );
    }

    @Override
    protected OSGiVersion translate( String line ) {
        Matcher matcher = DOCKER_VERSION_PATTERN.matcher( line );
        if ( !matcher.find() ) {
            // try fallback
            matcher = DOCKER_VERSION_FALLBACK_PATTERN.matcher( line );
            if ( !matcher.find() ) {
                throw new IllegalArgumentException( "Unexpected version line \"" + line + "\"" );
            }
        }
        String version = matcher.group( 1 );
        if ( matcher.groupCount() > 1 && matcher.group( 2 ) != null ) {
            String build = matcher.group( 2 );
            version += "." + build;
        }
        return new OSGiVersion( version );
    }

    @Override
    public OSGiVersion exec( ProgressMonitor monitor ) throws IOException, InterruptedException {
        OSGiVersion result = super.exec( monitor );
        cached = result;
        return result;

    }

}
