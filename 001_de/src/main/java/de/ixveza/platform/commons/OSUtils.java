package de.ixveza.platform.commons;

import java.io.File;

/**
 * Operating system facts and the data directories of an application.
 */
public final class OSUtils
{
    public static final boolean IS_OS_MAC_OSX = System.getProperty("os.name", "").startsWith("Mac OS X");

    /**
     * An application whose data lives in "Ixveza/<name>" below the user's data directory, unless
     * a system property names the directory.
     */
    public interface Application {

        String getApplicationName();

        String getLocalDataDirectoryPropertyKey();

        String getRoamingDataDirectoryPropertyKey();
    }

    private OSUtils() {
    }

    public static File getDefaultRoamingDataDirectory(Application application) {
        return getDataDirectory(application, application.getRoamingDataDirectoryPropertyKey(), "APPDATA");
    }

    public static File getDefaultLocalDataDirectory(Application application) {
        return getDataDirectory(application, application.getLocalDataDirectoryPropertyKey(), "LOCALAPPDATA");
    }

    /**
     * The property named by the application wins. Otherwise the variable (or the system property
     * "env.<variable>") gives the base, else macOS' Library/Application Support or ~/.local/share.
     */
    private static File getDataDirectory(Application application, String propertyKey, String variable) {
        String configured = propertyKey == null ? null : System.getProperty(propertyKey);
        File directory;
        if (configured != null && !configured.isEmpty()) {
            directory = new File(configured);
        } else {
            String base = System.getProperty("env." + variable);
            if (base == null) {
                base = System.getenv(variable);
            }
            File baseDirectory;
            if (base != null && !base.isEmpty()) {
                baseDirectory = new File(base);
            } else {
                File userHome = new File(System.getProperty("user.home"));
                File osxAppSupport = new File(userHome, "Library/Application Support");
                baseDirectory = osxAppSupport.isDirectory() ? osxAppSupport : new File(userHome, ".local/share");
            }
            directory = new File(baseDirectory, "Ixveza/" + application.getApplicationName());
        }
        directory.mkdirs();
        return directory;
    }
}
