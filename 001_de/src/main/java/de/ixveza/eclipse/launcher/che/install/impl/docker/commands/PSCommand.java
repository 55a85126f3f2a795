package de.ixveza.eclipse.launcher.che.install.impl.docker.commands;

import de.ixveza.eclipse.launcher.che.install.impl.commands.AbstractCommandPart;
import de.ixveza.eclipse.launcher.che.install.impl.commands.Command;
import de.ixveza.eclipse.launcher.che.install.impl.commands.io.SizeParser;
import de.ixveza.eclipse.launcher.che.install.impl.commands.io.TableParser;
import de.ixveza.eclipse.launcher.che.install.impl.docker.Docker;
import de.ixveza.eclipse.launcher.che.install.impl.docker.DockerContainer;
import de.ixveza.eclipse.launcher.che.install.impl.docker.DockerImage;
import de.ixveza.eclipse.launcher.utils.Commons;
import de.ixveza.eclipse.launcher.utils.LogManager;
import de.ixveza.eclipse.launcher.utils.ProgressMonitor;
import de.ixveza.eclipse.launcher.utils.p2.OSGiVersion;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Adapters the <tt>docker ps [OPTIONS]</tt> command by providing methods to
 * address (mostly) all command line options, except
 * <tt>--format string</tt> which is always set to <tt>--format="{{.ID}}\t{{.Image}}\t{{.Status}}\t{{.Size}}\t{{.Names}}\t{{.Labels}}\t{{.CreatedAt}}\t{{.RunningFor}}\t{{.Ports}}\t{{.Command}}"</tt>
 * and <tt>--no-trunc</tt> which is also always set to <tt>true</tt>.
 * <p>
 * The command execution returns a list of the running containers written to the console matching the
 * specified command line options and arguments.
 */
public class PSCommand extends Command.ListLinesCommand< PSCommand, DockerContainer > {
    static private final Pattern PORT_MAPPING_PATTERN = Pattern.compile( "^(?:(?<bindAddress>\\d+\\.\\d+\\.\\d+\\.\\d+|\\[[^\\]]+\\]):(?<bindPort>\\d+)->)?(?<containerPort>\\d+)/(?<protocol>tcp|udp)$" );
    /**
     * The pattern has exactly four named groups, so groupCount() equals this whenever the pattern
     * is the one above.
     */
    static private final int GROUP_COUNT_BINDING = 4;
    static private final String GROUP_BIND_ADDRESS = "bindAddress";
    static private final String GROUP_BIND_PORT = "bindPort";
    static private final String GROUP_CONTAINER_PORT = "containerPort";
    static private final String GROUP_PROTOCOL = "protocol";



    /**
     * Docker at or above this version gets the tab-separated --format output; anything older or
     * unknown uses the table parser in _v1_8.
     */
    static private final OSGiVersion VERSION = new OSGiVersion( 1, 9, 0, null );



    /**
     * Factory method to get the correct <tt>ps</tt> command for the Docker version.
     * Callers don't need to take care about different implementations for different docker versions.
     *
     * @param docker
     *            docker instance to create the command for. The docker version is parsed to select
     *            the correct <tt>ps</tt> implementation
     *
     * @return a new instance of {@link PSCommand}
     */
    static public PSCommand create( Docker docker ) {
        OSGiVersion dockerVersion = docker.getVersion();
        // A null (unknown) version falls back to the table parser. compareTo <= 0 means VERSION is
        // at or below the Docker version, so 1.9.0 itself takes the --format path.
        if ( (dockerVersion != null) && (VERSION.compareTo( dockerVersion ) <= 0) ) {
            return new PSCommand( docker );
        } else {
            return new _v1_8( docker );
        }
    }



    private PSCommand( Docker parentPart ) {
        super( parentPart );
    }

    @Override
    protected de.ixveza.eclipse.launcher.utils.ProcessBuilder init( de.ixveza.eclipse.launcher.utils.ProcessBuilder cmd ) {
        // first command line arg MUST be the command - we can now safely append the
        // ps-specific startup options if we like to
        return cmd.arg( "ps" );
    }

    /**
     * Adds the command line option <tt>--filter "key=value"</tt> to the command line execution.
     *
     * @param key
     *            filter expression key
     * @param value
     *            filter expression value
     *
     * @return this
     */
    public PSCommand filter( String key, String value ) {
        // Builds "key=value", e.g. filter("status", "running") gives "status=running".
        return listOption( "--filter", String.format( "%s=%s", key, value ), true );
    }

    /**
     * Adds the command line option <tt>--filter "id=…"</tt> to the command line execution. This
     * filter limits the result to the container with the ID or name specified in <tt>ref</tt>.
     *
     * @param ref
     *            The container ID or name to filter by
     *
     * @return this
     */
    public PSCommand filterId( String ref ) {
        return filter( "id", ref );
    }

    /**
     * Adds the command line option <tt>--filter "label=…"</tt> to the command line execution. This
     * filter limits the result to the container with the specific label specified in <tt>ref</tt>.
     *
     * @param ref
     *            The container label to filter by
     *
     * @return this
     */
    public PSCommand filterLabel( String ref ) {
        return filter( "label", ref );
    }

    /**
     * Adds the command line option <tt>--filter "name=…"</tt> to the command line execution. This
     * filter limits the result to the container with the name specified in <tt>ref</tt>.
     *
     * @param ref
     *            The container name to filter by
     *
     * @return this
     */
    public PSCommand filterName( String ref ) {
        return filter( "name", ref );
    }

    /**
     * Adds the command line option <tt>--filter "exited=…"</tt> to the command line execution. This
     * filter limits the result to the containers that exited with {@code code}.
     *
     * @param code
     *            The exit code to filter by
     *
     * @return this
     */
    public PSCommand filterExited( int code ) {
        // The exit code goes out as a plain decimal string, e.g. 0 becomes "exited=0".
        return filter( "exited", String.valueOf( code ) );
    }

    /**
     * Adds the command line option <tt>--filter "status=…"</tt> to the command line execution. This
     * filter limits the result to the containers in a specific state specified by the <tt>status</tt>.
     *
     * @param status
     *            The container status to filter by
     *
     * @return this
     */
    public PSCommand filterStatus( DockerContainer.ContainerStatus status ) {
        return filter( "status", status.filterLabel() );
    }

    /**
     * Adds the command line option <tt>--filter "ancestor=…"</tt> to the command line execution.
     * This filter limits the result to the containers that have image used as the ancestor
     * specified in <tt>ref</tt>. It can be an image ID, image id, image name, or image id in short
     * format. Multiple ancestor filters can be specified and the result only returns containers
     * with a name/tag matching for example <tt>ancestor=busybox:buildroot-2014.02</tt>.
     *
     * @param ref
     *            the referenced image reference
     *
     * @return this
     */
    public PSCommand filterAncestor( String ref ) {
        return filter( "ancestor", ref );
    }

    /**
     * Adds the command line option <tt>--filter "ancestor=…"</tt> to the command line execution.
     * This filter limits the result to the containers that have the reference image used as the
     * ancestor specified in <tt>image</tt>.
     *
     * @see #filterAncestor(String)
     *
     * @param image
     *            the referenced image
     *
     * @return this
     */
    public PSCommand filterAncestor( DockerImage image ) {
        return filterAncestor( image.getReference() );
    }

    /**
     * Adds the command line option <tt>--filter "before=…"</tt> to the command line execution. This
     * filter limits the result to the containers created before the specified container.
     *
     * @param ref
     *            the reference for the limit
     *
     * @return this
     */
    public PSCommand filterBefore( String ref ) {
        return filter( "before", ref );
    }

    /**
     * Adds the command line option <tt>--filter "before=…"</tt> to the command line execution. This
     * filter limits the result to the containers created before the specified container.
     *
     * @see #filterBefore(String)
     *
     * @param container
     *            the reference for the limit
     *
     * @return this
     */
    public PSCommand filterBefore( DockerContainer container ) {
        return filterBefore( container.getReference() );
    }

    /**
     * Adds the command line option <tt>--filter "since=…"</tt> to the command line execution. This
     * filter limits the result to the containers created since the specified container.
     *
     * @param ref
     *            the reference for the limit
     *
     * @return this
     */
    public PSCommand filterSince( String ref ) {
        return filter( "since", ref );
    }

    /**
     * Adds the command line option <tt>--filter "since=…"</tt> to the command line execution. This
     * filter limits the result to the containers created since the specified container.
     *
     * @see #filterSince(String)
     *
     * @param container
     *            the reference for the limit
     *
     * @return this
     */
    public PSCommand filterSince( DockerContainer container ) {
        return filterSince( container.getReference() );
    }

    /**
     * Adds the command line option <tt>--before</tt> to the command line execution. This option
     * shows only containers created before the specified container.
     *
     * @param ref
     *            the reference for the limit
     *
     * @return this
     */
    public PSCommand before( String ref ) {
        return option( "--before", ref );
    }

    /**
     * Adds the command line option <tt>--before</tt> to the command line execution. This option
     * shows only containers created before the specified container.
     *
     * @see #before(String)
     *
     * @param container
     *            the reference for the limit
     *
     * @return this
     */
    public PSCommand before( DockerContainer container ) {
        return before( container.getReference() );
    }

    /**
     * Adds the command line option <tt>--since</tt> to the command line execution. This option
     * shows only containers created since the specified container.
     *
     * @param ref
     *            the reference for the limit
     *
     * @return this
     */
    public PSCommand since( String ref ) {
        return option( "--since", ref );
    }

    /**
     * Adds the command line option <tt>--since</tt> to the command line execution. This option
     * shows only containers created since the specified container.
     *
     * @see #since(String)
     *
     * @param container
     *            the reference for the limit
     *
     * @return this
     */
    public PSCommand since( DockerContainer container ) {
        return since( container.getReference() );
    }

    /**
     * Adds the command line option <tt>-l</tt> to the command line execution. This option shows the
     * latest created container. Pass <tt>-a</tt> to show all containers. Active set to
     * <tt>true</tt> will apply the flag, else it is ignored.
     *
     * @param latest
     *            Set to <tt>true</tt> to apply the latest flag
     *
     * @return this
     */
    public PSCommand latest( boolean latest ) {
        return flag( "-l", latest );
    }

    /**
     * Adds the command line option <tt>-n</tt> to the command line execution. This option shows
     * {@code count} most recent containers. Pass <tt>-a</tt> to show all containers.
     *
     * @param count
     *            Show n last running containers
     *
     * @return this
     */
    public PSCommand lastRunning( int count ) {
        return option( new AbstractCommandPart.Option( "-n", true, count ) );
    }

    /**
     * Adds the command line option <tt>-a</tt> to the command line execution. This option shows all
     * containers. deafult shows only running containers. Active set to <tt>true</tt> will apply the
     * flag, else it is ignored.
     *
     * @param all
     *            If set to <tt>true</tt></tt> then the flag is applied
     *
     * @return this
     */
    public PSCommand all( boolean all ) {
        return flag( "-a", all );
    }



    @Override
    protected de.ixveza.eclipse.launcher.utils.ProcessBuilder apply( de.ixveza.eclipse.launcher.utils.ProcessBuilder cmd ) {
        // The --format argument is added before the options applied by super, and --no-trunc after
        // them. --no-trunc keeps IDs and commands full length, so IDs read back can be used as
        // references.
        cmd = applyOutputFormat( cmd );
        return super.apply( cmd )
                .arg( "--no-trunc=true" );
    }

    de.ixveza.eclipse.launcher.utils.ProcessBuilder applyOutputFormat( de.ixveza.eclipse.launcher.utils.ProcessBuilder cmd ) {
        return cmd.arg( "--format=\"" + outputFormat() + "\"" );
    }

    /**
     * The field order here is a contract with translate(String), which reads the fields by
     * position. Adding, removing or reordering a field needs the same change there. translate
     * splits on real tab characters, so the \t separators must reach it as tabs.
     */
    protected String outputFormat() {
        // @format:off
        return "{{.ID}}\\t"
                + "{{.Image}}\\t"
                + "{{.Status}}\\t"
                + "{{.Size}}\\t"
                + "{{.Names}}\\t"
                + "{{.Labels}}\\t"
                + "{{.CreatedAt}}\\t"
                + "{{.RunningFor}}\\t"
                + "{{.Ports}}\\t"
                + "{{.Command}}"
                ;
        // @format:on
    }

    @Override
    protected DockerContainer translate( String line ) {
        // The -1 limit keeps trailing empty fields. Without it an empty Command field would be
        // dropped and parts[9] would throw ArrayIndexOutOfBoundsException.
        String[] parts = line.split( "\t", -1 );
        DockerContainer dockerContainer = new DockerContainer();
        int i = 0;
        dockerContainer.setId( parts[i++] );
        dockerContainer.setImage( parts[i++] );
        dockerContainer.setStatus( DockerContainer.ContainerStatusInfo.parse( parts[i++] ) );
        dockerContainer.setSize( SizeParser.parseBytes( parts[i++] ) );
        // Names are comma-separated. An empty field splits into a single empty string, which the
        // next statement removes.
        String[] names = parts[i++].split( "," );
        dockerContainer.getNames()
                .addAll( Arrays.asList( names ) );
        dockerContainer.getNames()
                .remove( "" );

        // Labels look like "a=1,b=x=y". Each is split at the first '=' only, so "b" gets the value
        // "x=y". A label without '=' is stored with a null value, and empty entries are skipped.
        String[] labels = parts[i++].split( "," );
        for ( String label : labels ) {
            if ( Commons.isEmpty( label ) )
                continue;
            int sep = label.indexOf( "=" );
            String key;
            String value;
            if ( sep == -1 ) {
                key = label;
                value = null;
            } else {
                key = label.substring( 0, sep );
                value = label.substring( sep + 1 );
            }
            dockerContainer.getLabels()
                    .put( key, value );
        }

        // Created stays null when neither date format parses the field.
        Date date = parseDate( parts[i++] );
        dockerContainer.setCreated( date );
        // ignore "running for" field
        i++;
        dockerContainer.getPorts()
                .addAll( parsePorts( parts[i++] ) );
        dockerContainer.setCommand( parts[i++] );

        return dockerContainer;
    }

    /**
     * Tries the fixed English pattern first, e.g. "yyyy-MM-dd HH:mm:ss +0200 CEST", then the
     * default locale's date-time format. If both fail it logs at FINE and returns null, not an
     * exception.
     */
    private Date parseDate( String dateString ) {
        try {
            return new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss Z z", Locale.ENGLISH ).parse( dateString );
        } catch ( ParseException e ) {
            try {
                return DateFormat.getDateTimeInstance()
                        .parse( dateString );
            } catch ( ParseException e1 ) {
                LogManager.get()
                        .log( Level.FINE, "Invalid date format: {0}", dateString );
                return null;
            }
        }
    }

    /**
     * Each comma-separated entry is trimmed and parsed, and unparseable entries are left out. An
     * empty Ports field splits into [""], which does not match, so the result is an empty list.
     */
    List< DockerContainer.PortMapping > parsePorts( String ports ) {
        List< DockerContainer.PortMapping > portMappings = new ArrayList<>();
        String[] portSpecs = ports.split( "," );
        for ( String spec : portSpecs ) {
            DockerContainer.PortMapping mapping = parsePortMapping( spec.trim() );
            if ( mapping != null ) {
                portMappings.add( mapping );
            }
        }
        return portMappings;
    }

    /**
     * Returns null when the spec does not match or a value cannot be converted. Conversion
     * failures are logged at SEVERE, and the caller skips the null.
     */
    DockerContainer.PortMapping parsePortMapping( String portSpec ) {

        Matcher matcher = PORT_MAPPING_PATTERN.matcher( portSpec );
        if ( matcher.matches() ) {
            try {
                DockerContainer.PortMapping mapping = new DockerContainer.PortMapping();
                // bindAddress and bindPort sit in the same optional group, so a non-null address
                // implies a non-null port.
                if ( matcher.groupCount() == GROUP_COUNT_BINDING && matcher.group( GROUP_BIND_ADDRESS ) != null ) {
                    String bindAddress = matcher.group( GROUP_BIND_ADDRESS );
                    String bindPort = matcher.group( GROUP_BIND_PORT );
                    // The address is always an IPv4 or bracketed IPv6 literal, which
                    // InetAddress.getByName accepts without a name lookup.
                    InetAddress parsedBindAddress = InetAddress.getByName( bindAddress );
                    // A port above 65535 or beyond int range throws here or in InetSocketAddress.
                    // The catch below turns that into null.
                    int parsedBindPort = Integer.parseInt( bindPort );
                    mapping.setHostBinding( new InetSocketAddress( parsedBindAddress, parsedBindPort ) );
                }
                String containerPort = matcher.group( GROUP_CONTAINER_PORT );
                String protocol = matcher.group( GROUP_PROTOCOL );
                mapping.setContainerPort( Integer.parseInt( containerPort ) );
                // valueOf needs the upper-case constant name, so "tcp" becomes "TCP". An unknown
                // name throws and is caught below.
                mapping.setProtocol( DockerContainer.PortMapping.NetworkProtocol.valueOf( protocol.toUpperCase() ) );
                return mapping;
            } catch ( Exception e ) {
                LogManager.get()
                        .log( Level.SEVERE, "Error parsing port mapping ''{0}''", portSpec, e );
            }
        }
        return null;
    }





    /**
     * Used for Docker versions below 1.9.0 or when the version is unknown. It reads the default
     * table output instead of the tab-separated format.
     */
    static private final class _v1_8 extends PSCommand {
        private TableParser lineParser;



        public _v1_8( Docker parentPart ) {
            super( parentPart );
        }

        /**
         * Returning cmd unchanged leaves out --format altogether.
         */
        @Override
        de.ixveza.eclipse.launcher.utils.ProcessBuilder applyOutputFormat( de.ixveza.eclipse.launcher.utils.ProcessBuilder cmd ) {
            // older Docker versions don't support --format; output is parsed as a table instead
            return cmd;
        }

        @Override
        protected List< DockerContainer > process( InputStream in, ProgressMonitor monitor ) throws IOException {
            // A new parser is created for each execution, so nothing carries over from an earlier
            // run. translate(String) depends on this field, so it only works after process has set
            // it.
            lineParser = new TableParser();
            return super.process( in, monitor );
        }

        @Override
        protected DockerContainer translate( String line ) {
            String[] parts = lineParser.parse( line );
            // The parser gave no columns for this line, so the line yields no container.
            if ( parts == null ) {
                return null;
            }
            DockerContainer dockerContainer = new DockerContainer();
            int i = 0;
            // Column order of the table output: ID, image, command, created, status, ports, names.
            // Size, labels and creation date are not set in this mode.
            dockerContainer.setId( parts[i++] );
            dockerContainer.setImage( parts[i++] );
            dockerContainer.setCommand( parts[i++] );
            // skip created field
            i++;
            dockerContainer.setStatus( DockerContainer.ContainerStatusInfo.parse( parts[i++] ) );
            dockerContainer.getPorts()
                    .addAll( parsePorts( parts[i++] ) );
            String[] names = parts[i++].split( "," );
            dockerContainer.getNames()
                    .addAll( Arrays.asList( names ) );
            return dockerContainer;
        }

    }

}
