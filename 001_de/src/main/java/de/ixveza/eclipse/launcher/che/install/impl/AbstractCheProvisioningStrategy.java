/*
 * Starts a Che server in three steps: it lazily creates a provisioner, runs that provisioner's up
 * steps, and then reads the server URL from a marker file in the provisioner's workspace data
 * directory. Subclasses supply the provisioner and the dependency list. configure points a command
 * at one dependency's executable and appends the parent folder of every dependency executable to
 * the command's path variable. The marker file's first line is cached, and it is read again only
 * when the file's modification time moves past the last read or nothing is cached yet.
 */
package de.ixveza.eclipse.launcher.che.install.impl;

import de.ixveza.eclipse.launcher.ApplicationInterface;
import de.ixveza.eclipse.launcher.che.exception.CheRuntimeException;
import de.ixveza.eclipse.launcher.che.install.CheDependency;
import de.ixveza.eclipse.launcher.che.install.CheProvisioningStrategy;
import de.ixveza.eclipse.launcher.che.install.impl.commands.AbstractRootCommand;
import de.ixveza.eclipse.launcher.che.server.CheServer;
import de.ixveza.eclipse.launcher.che.util.CheUtils;
import de.ixveza.eclipse.launcher.utils.LogManager;
import de.ixveza.eclipse.launcher.utils.ProgressMonitor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.logging.Level;

public abstract class AbstractCheProvisioningStrategy implements CheProvisioningStrategy {

    public static final String CHE_URL_MARKER = ".che_url";
    protected final ApplicationInterface application;

    /**
     * This is created on the first call to cheProvisioner() and reused afterwards, so starting the
     * server and reading the marker file both see the same workspace data directory.
     */
    private AbstractCheProvisioner<?> cheProvisioner;

    /**
     * The value -1 lies below any lastModified value, so the first existing marker file always
     * triggers a read.
     */
    private long cheURLMarkerFileLastModified = -1l;

    private String cachedServerURL;

    public AbstractCheProvisioningStrategy(ApplicationInterface application) {
        this.application = application;
    }

    protected AbstractCheProvisioner<?> cheProvisioner() {
        if (cheProvisioner == null) {
            cheProvisioner = createCheProvisioner();
        }
        return cheProvisioner;

    }

    protected abstract AbstractCheProvisioner<?> createCheProvisioner();

    /**
     * The path comes from the command's own environment first and from the process environment
     * second; if both are absent, only the executable is set and nothing is appended. For example,
     * a path of "/usr/bin" with docker at "/opt/docker/bin/docker" becomes
     * "/usr/bin:/opt/docker/bin" where the separator is ':'.
     */
    protected void configure(AbstractRootCommand<?> command, CheDependency.Identifier identifier) {

        String pathKey = CheUtils.getOSPathVariable();

        CheDependency commandDependency = getDependency(identifier);
        if (commandDependency.getExecutable() != null) {
            command.executable(commandDependency.getExecutable().getAbsolutePath());
        }

        String path = command.env().get(pathKey);
        if (path == null) {
            path = System.getenv(pathKey);
        }
        if (path == null) {
            LogManager.get().log(Level.WARNING, "Path is null for key: ''{0}''", pathKey);
            return;
        }
        for (CheDependency dependency : getDependencies()) {
            File dependencyExecutable = dependency.getExecutable();
            if (dependencyExecutable == null) {
                LogManager.get().log(Level.WARNING, "No executable available for depenency ''{0}''", dependency.getIdentifier());
                continue;
            }
            path = path + File.pathSeparator + dependencyExecutable.getParentFile().getAbsolutePath();
        }
        command.env().put(pathKey, path);
    }

    /**
     * Identifiers are compared with ==. When several dependencies match, the last one in the list
     * wins, and no match throws a CheRuntimeException.
     */
    protected CheDependency getDependency(CheDependency.Identifier identifier) {

        CheDependency matchingDependency = null;
        for (CheDependency dependency : getDependencies()) {
            if (dependency.getIdentifier() == identifier) {
                matchingDependency = dependency;
            }
        }
        if (matchingDependency == null) {
            throw new CheRuntimeException(MessageFormat.format("{0} installation not available", identifier.label));
        }

        return matchingDependency;
    }

    protected void postStartServer(CheServer server) throws IOException {

        // determine server url
        String cheURL = readCheURLFromMarkerFile();
        server.setServerURL(cheURL);

    }

    /**
     * Returns null after a warning when the marker file does not exist, so the server URL is then
     * set to null.
     */
    private String readCheURLFromMarkerFile() throws IOException {
        File cheURLMarkerFile = getCheURLMarkerFile(cheProvisioner().getWorkspaceDataDir());
        if (!cheURLMarkerFile.exists()) {
            application.log(Level.WARNING, "Unable to update Eclipse Che server URL: ''{0}'' not found.", cheURLMarkerFile.getAbsolutePath());
            return null;
        }

        // The file is read again when it is newer than at the last read or when no URL is cached.
        // Only the first line is kept.
        if (cheURLMarkerFileLastModified < cheURLMarkerFile.lastModified() || cachedServerURL == null) {
            // file changed -> update
            cachedServerURL = Files.readAllLines(cheURLMarkerFile.toPath(), Charset.forName("UTF-8")).get(0);
            cheURLMarkerFileLastModified = cheURLMarkerFile.lastModified();
        }
        return cachedServerURL;
    }

    protected File getCheURLMarkerFile(File workspaceDataDir) {
        return new File(workspaceDataDir, CHE_URL_MARKER);

    }

    /**
     * up must complete before the marker file is read, because postStartServer reads it straight
     * afterwards. A failure in either step is wrapped in a CheRuntimeException.
     */
    @Override
    public void startServer(CheServer server, ProgressMonitor monitor) {
        try {
            cheProvisioner().up(monitor);
            postStartServer(server);
        } catch (Exception e) {
            throw new CheRuntimeException("Failed to start Eclipse Che server", e);
        }
    }

}
