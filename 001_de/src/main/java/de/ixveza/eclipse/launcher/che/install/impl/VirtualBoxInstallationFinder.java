/*
 * Locates "vboxmanage" on the path and uses the raw output of its "--version" call as the
 * installed version. The output is only accepted if it starts with digits followed by a dot.
 */
package de.ixveza.eclipse.launcher.che.install.impl;

import de.ixveza.eclipse.launcher.che.exception.CheDependencyInstallationException;
import de.ixveza.eclipse.launcher.che.exception.CheDependencyVersionException;
import de.ixveza.eclipse.launcher.che.install.AbstractInstallationFinder;

import java.io.File;
import java.text.MessageFormat;
import java.util.regex.Pattern;

/**
 * All OS specific {@link InstallationFinder} implementations for Oracle virtual
 * box
 *
 */
public abstract class VirtualBoxInstallationFinder extends AbstractInstallationFinder {

    /**
     * Any string with leading digits and then a dot passes; for example, "5.1.22r115126" passes
     * and keeps its suffix. That means a later minimum-version check compares "22r115126" as a
     * string part.
     */
    private static final Pattern VIRTUALBOX_VERSION_PATTERN = Pattern.compile("\\d+\\..*");

    public VirtualBoxInstallationFinder() {
        super("Virtual Box");
    }

    @Override
    public File doFindExecutable() throws CheDependencyInstallationException {
        // find installation
        return locateExecutableInPath("vboxmanage");
    }

    @Override
    public String determineInstalledVersion(File installationExecutable) throws CheDependencyInstallationException {

        String version = dependencyVersion(installationExecutable.getAbsolutePath(), "--version");

        // validate result
        if (!VIRTUALBOX_VERSION_PATTERN.matcher(version).matches()) {
            throw new CheDependencyVersionException(MessageFormat.format("Version of existing VirtualBox installation could not be extracted out of version response {0}.", version));

        }

        // The response is returned unchanged, including any suffix after the numeric parts.
        return version;
    }

}
