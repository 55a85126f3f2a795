package de.ixveza.eclipse.launcher.utils;

/**
 * The BuildMode is used to deliver only one jar for all environments. This class is used to configure the defined outcomes based on the environment.
 */
public class BuildModeConfiguration
{
    public enum BuildMode
    {
        STAGE,
        DEV_STAGE,
        PRODUCTION;
    }

    /**
     * Set lazily by getBuildMode, or directly by setBuildModeByServer.
     */
    private static BuildMode buildMode = null;

    // Server name; may be replaced at build time.
    private static final String SERVER = "platform.launcher.example";

    // Frontend address; may be replaced at build time.
    private static final String FRONTEND = "www.launcher.example/profiles";
    
    public static String getDefaultServer()
    {
        String server = "platform.launcher.example"; //$NON-NLS-1$
        // SERVER is returned only when it does not contain the text {server}; otherwise the literal
        // default is returned.
        if (!SERVER.contains("{server}"))
        {
            server = SERVER;
        }

        return server;
    }

    public static String getDefaultFrontend()
    {
        return getDefaultFrontend(null);
    }

    public static String getDefaultFrontend(String server)
    {
        String frontend = FRONTEND; //$NON-NLS-1$
        // Only when FRONTEND contains {frontend} is it derived from the build mode. In
        // non-production modes it becomes the server plus "/profiles", e.g.
        // "stage.platform.launcher.example/profiles".
        if (FRONTEND.contains("{frontend}"))
        {
            switch (getBuildMode())
            {
                case PRODUCTION:
                    frontend = "www.launcher.example/profiles"; //$NON-NLS-1$
                    break;
                default:
                    frontend = (server == null ? getDefaultServer() : server) + "/profiles"; //$NON-NLS-1$
                    break;
            }
        }
        return frontend;
    }

    public static BuildMode getBuildMode()
    {
        // The lazy initialization is not synchronized.
        if (buildMode == null) {
            setBuildModeByServer(getDefaultServer().toLowerCase());
        }
        return buildMode;
    }

    /**
     * Configure the build mode by its server
     * @param server name of the server
     */
    public static void setBuildModeByServer(String server)
    {
        // Exact, case-sensitive match. Any other value, including null, selects PRODUCTION;
        // DEV_STAGE is never set here.
        if ("stage.platform.launcher.example".equals(server)) { //$NON-NLS-1$
            buildMode = BuildMode.STAGE;
        } else {
            buildMode = BuildMode.PRODUCTION;
        }
    }

}
