/*
 * Locates the "vagrant" executable on the path and extracts its three-part version number from the
 * output of "vagrant -v". The class is abstract, so concrete finders extend it.
 */
package de.ixveza.eclipse.launcher.che.install.impl;

import de.ixveza.eclipse.launcher.che.exception.CheDependencyInstallationException;
import de.ixveza.eclipse.launcher.che.exception.CheDependencyVersionException;
import de.ixveza.eclipse.launcher.che.install.AbstractInstallationFinder;

import java.io.File;
import java.text.MessageFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All OS specific {@link InstallationFinder} implementations for Vagrant
 *
 */
public abstract class VagrantInstallationFinder extends AbstractInstallationFinder {

    private static final String VERSION_MATCHER_GROUP = "theVersion";
    /**
     * Because the code uses matches(), the whole response must fit the pattern. "Vagrant 2.0.1"
     * yields "2.0.1" in the named group, while "Vagrant 2.0" fails because exactly three numeric
     * parts are required.
     */
    private static final Pattern VAGRANT_VERSION_PATTERN = Pattern.compile("Vagrant (?<" + VERSION_MATCHER_GROUP + ">\\d+\\.\\d+\\.\\d+)");

    public VagrantInstallationFinder() {
        super("Vagrant");
    }

    @Override
    protected File doFindExecutable() throws CheDependencyInstallationException {
        // find installation
        return locateExecutableInPath("vagrant");

    }

    @Override
    public String determineInstalledVersion(File installationExecutable) throws CheDependencyInstallationException {

        String version = dependencyVersion(installationExecutable.getAbsolutePath(), "-v");

        Matcher matcher = VAGRANT_VERSION_PATTERN.matcher(version);
        // Any response that does not fully match is reported as a version exception, and the
        // response text is included in the message.
        if (!matcher.matches()) {
            throw new CheDependencyVersionException(MessageFormat.format("Version of existing Vagrant installation could not be extracted out of version response {0}.", version));
        }
        return matcher.group(VERSION_MATCHER_GROUP);

    }

}
