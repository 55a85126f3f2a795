package de.ixveza.eclipse.launcher.che.install;

import java.io.File;

/**
 * A dependency of Eclipse Che. Dependencies include Vagrant, VirtualBox and Docker.
 */
public interface CheDependency {

    /**
     * The possible identifiers of Che dependencies.
     */
    public enum Identifier {
        /**
         * Vagrant
         */
        VAGRANT("Vagrant"),

        /**
         * VirtualBox
         */
        VIRTUALBOX("VirtualBox"),

        /**
         * Docker
         */
        DOCKER("Docker"),

        /**
         * Microsoft Visual C++ 2010 Redistributable Package
         */
        VCREDIST("Microsoft Visual C++ 2010 Redistributable Package (x86)");

        public final String label;

        private Identifier(String label) {
            this.label = label;
        }
    }

    /**
     * Returns the identifier used internally to identify a Che dependency.
     * 
     * @return The identifier used internally to identify a Che dependency.
     */
    Identifier getIdentifier();

    /**
     * Sets the installation file for the dependency.
     * 
     * @param installationFile The installation file.
     */
    void setInstallationFile(File installationFile);

    /**
     * Returns the installation file. The installation file is the systems package for installation, can be an executable installer or dmg.
     * 
     * @return The installation file of the dependency.
     */
    File getInstallationFile();

    /**
     * Sets the executable of the dependency.
     * <p>
     * Should be set when the dependency is installed.
     * </p>
     * 
     * @param executable The executable of the dependency.
     */
    void setExecutable(File executable);

    /**
     * Returns the executable of the dependency.
     * 
     * @return The executable or null if the executable could not be found or has not been installed, yet.
     */
    File getExecutable();

    /**
     * Sets the current version of the installed dependency.
     * 
     * @param currentVersion The current version of the installed dependency.
     */
    void setCurrentVersion(String currentVersion);

    /**
     * Returns the current version of the installed dependency.
     * 
     * @return The current version or null, if the version has not been determined yet.
     */
    String getCurrentVersion();

    /**
     * Sets the minimum required version.
     * 
     * @param minimumVersion The minimum required version.
     */
    void setMinimumVersion(String minimumVersion);

    /**
     * Returns the minimum version of this dependency required by Eclipse Che.
     * 
     * @return Minimum required version
     */
    String getMinimumVersion();
}
