/*
 * Brings up a Che server in Docker as an ordered list of provisioning steps, each run against a
 * DockerEnvironment snapshot. createEnvironment records the current images and containers, stopped
 * ones included. Each step's isNeeded decides whether it runs, and the pull and create checks also
 * store the found Che image and container on the environment for the steps that follow. The steps
 * pull the image, create and configure a container named che, start it, then poll its HTTP URL
 * until it answers and write that URL to a marker file. Host IP and port are stored on the
 * environment once found and reused by later steps.
 */
package de.ixveza.eclipse.launcher.che.install.impl.docker;

import de.ixveza.eclipse.launcher.ApplicationInterface;
import de.ixveza.eclipse.launcher.che.exception.CheRuntimeException;
import de.ixveza.eclipse.launcher.che.exception.CheVolumeMountingException;
import de.ixveza.eclipse.launcher.che.install.impl.AbstractCheProvisioner;
import de.ixveza.eclipse.launcher.che.install.impl.docker.commands.AbstractCreateCommand;
import de.ixveza.eclipse.launcher.che.install.impl.docker.commands.CreateCommand;
import de.ixveza.eclipse.launcher.che.install.impl.docker.commands.RunCommand;
import de.ixveza.eclipse.launcher.communication.utils.BasicRequestFactory;
import de.ixveza.eclipse.launcher.core.utils.OSUtils;
import de.ixveza.eclipse.launcher.utils.Commons;
import de.ixveza.eclipse.launcher.utils.IOUtils;
import de.ixveza.eclipse.launcher.utils.LogManager;
import de.ixveza.eclipse.launcher.utils.ProgressMonitor;
import de.ixveza.eclipse.launcher.utils.SubProgressMonitor;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Only the up sequence is usable: the down and destroy step lists throw
 * UnsupportedOperationException.
 */
public class CheDockerProvisioner extends AbstractCheProvisioner<DockerEnvironment> {

    private static final String DOCKER_LATEST_TAG = "latest";
    /**
     * Together with CHE_IMAGE_NAME this identifies the Che image: isCheImage needs both the
     * repository and this exact tag, so a locally present codenvy/che:latest is not accepted.
     */
    private static final String CHE_IMAGE_TAG = "nightly";
    private static final String CHE_IMAGE_NAME = "codenvy/che";

    /**
     * Host directories probed for the docker binary; each is mounted read-through under /host in a
     * helper container and searched with find.
     */
    private static final String[] HOST_DOCKER_SEARCH_PATH = { "/bin", "/usr/bin", "/usr/local/bin", "/usr/share/bin" };
    private static final String DOCKER_COMMAND_NAME = "docker";
    private static final String CONTAINER_EXEC_COMMAND = "run";
    /**
     * Prefixes for container arguments; the value is appended directly, so port 8081 becomes
     * "--port:8081".
     */
    private static final String REMOTE_PORT_ARG = "--port:";
    private static final String REMOTE_IP_ARG = "--remote:";
    /**
     * Points the container at CONTAINER_DIR, which configureVolumes binds to the host conf
     * directory where che.properties may be rewritten.
     */
    private static final String CONTAINER_DIR_ENV_VARIABLE = "CHE_LOCAL_CONF_DIR";
    private static final String CONTAINER_NAME = "che";
    private static final String NET_MODE = "host";
    private static final String HOST_CONF_DIR = "conf";
    private static final String HOST_STORAGE_DIR = "storage";
    private static final String HOST_WORKSPACES_DIR = "workspaces";
    private static final String HOST_LIB_DIR = "lib";

    private static final String CONTAINER_DOCKER_PATH = "/usr/bin/docker";
    private static final String CHE_HOME_DIR = "/home/user/che";
    private static final String CONTAINER_DIR = "/container";

    /**
     * Container-side targets for the storage, workspaces and lib host directories created in
     * configureVolumes.
     */
    private static final String STORAGE_DIR = CHE_HOME_DIR + "/storage";
    private static final String WORKSPACES_DIR = CHE_HOME_DIR + "/workspaces";
    private static final String LIB_COPY_DIR = CHE_HOME_DIR + "/lib-copy";
    private static final String DOCKER_SOCKET = "/var/run/docker.sock";

    /**
     * Property names written by fixCheProperties; each value is the mapped host lib path plus one
     * of the suffixes below, for example "/data/lib" + AGENT_ARCHIVE gives
     * "/data/lib/ws-agent.zip".
     */
    private static final String CHE_PROPERTIES = "che.properties";
    private static final String AGENT_ARCHIVE_PROPERTY = "machine.server.ext.archive";
    private static final String STORAGE_PATH_PROPERTY = "che.user.workspaces.storage";
    private static final String TERMINAL_COMMAND_ARM64_PROPERTY = "machine.server.terminal.path_to_archive.linux_arm64";
    private static final String TERMINAL_COMMAND_AMD64_PROPERTY = "machine.server.terminal.path_to_archive.linux_amd64";
    private static final String AGENT_ARCHIVE = "/ws-agent.zip";
    private static final String TERMINAL_COMMAND_AMD64 = "/linux_amd64/terminal";
    private static final String TERMINAL_COMMAND_ARM64 = "/linux_arm64/terminal";

    /**
     * The single Docker client shared with every DockerEnvironment this provisioner creates, so
     * the steps act on the same daemon.
     */
    private final Docker docker;

    public CheDockerProvisioner(ApplicationInterface application, Docker docker) {
        super(application);
        this.docker = docker;
    }

    public Docker getDocker() {
        return docker;
    }

    @Override
    public InputStream log(boolean follow) throws IOException, InterruptedException {
        // Streams the Che container's logs; follow is passed straight through, and no progress
        // monitor is supplied.
        return docker.logs().follow(follow).exec(null);
    }

    @Override
    protected List<ProvisionStep<DockerEnvironment>> createUpSteps() {
        // Order matters: creation uses the image found by the pull step, starting uses the
        // container found by the create step, and the wait step needs the container running.
        List<ProvisionStep<DockerEnvironment>> steps = new ArrayList<>();
        steps.add(new PullImageStep());
        steps.add(new CreateContainerStep());
        steps.add(new StartContainerStep());
        steps.add(new AwaitCheStartupStep());
        return steps;
    }

    @Override
    protected List<ProvisionStep<DockerEnvironment>> createDownSteps() {
        throw new UnsupportedOperationException();
    }

    @Override
    protected List<ProvisionStep<DockerEnvironment>> createDestroySteps() {
        throw new UnsupportedOperationException();
    }

    @Override
    protected DockerEnvironment createEnvironment(ProgressMonitor monitor) throws IOException, InterruptedException {
        // Both lists are fetched with all(true) so that an existing but stopped che container is
        // found and not created a second time.
        DockerEnvironment env = new DockerEnvironment(application, docker, workspaceDataDir);

        List<DockerImage> images = docker.images().all(true).exec(monitor);
        List<DockerContainer> containers = docker.ps().all(true).exec(monitor);

        env.setImages(images);
        env.setContainers(containers);

        return env;
    }

    /**
     * Its weight of 550 is relative to the other steps' totals (20, 10 and 250), so downloading
     * dominates overall progress.
     */
    private static class PullImageStep implements ProvisionStep<DockerEnvironment> {

        @Override
        public double getTotalWork() {
            return 550;
        }

        @Override
        public void run(DockerEnvironment env, ProgressMonitor monitor) {
            try {
                // The three sub-monitor shares, 0.85, 0.05 and 0.1, add up to the whole of this
                // step's progress.
                env.getDocker().pull().name(CHE_IMAGE_NAME + ":" + CHE_IMAGE_TAG).exec(new SubProgressMonitor(monitor, 0.85));
                env.getDocker().pull().name("alpine:latest").exec(new SubProgressMonitor(monitor, 0.05));
            } catch (Exception e) {
                throw new CheRuntimeException("Failed to download Che image for Docker", e);
            }

            try {
                // The image list is re-read after pulling because the snapshot taken in
                // createEnvironment predates the download.
                List<DockerImage> images = env.getDocker().images().all(true).exec(new SubProgressMonitor(monitor, 0.1));
                env.setImages(images);

                env.setCheImage(getCheImage(env));
            } catch (Exception e) {
                throw new CheRuntimeException("Failed to update Docker image list", e);
            }

            // Checked outside the try so this message is not wrapped as a list-update failure.
            if (env.getCheImage() == null) {
                throw new CheRuntimeException("Che image for Docker not found");
            }
        }

        @Override
        public boolean isNeeded(DockerEnvironment env) {
            // Side effect: caches the found image on the environment, which CreateContainerStep
            // reads even when pulling is skipped.
            if (env.getCheImage() == null) {
                env.setCheImage(getCheImage(env));
            }
            return env.getCheImage() == null;
        }

    }

    private static class CreateContainerStep implements ProvisionStep<DockerEnvironment> {

        @Override
        public double getTotalWork() {
            return 20;
        }

        @Override
        public void run(DockerEnvironment env, ProgressMonitor monitor) {
            // Progress is reported as rising fractions of this step (0.3, 0.4, 0.5, 0.6, then 1
            // after the list refresh).
            try {
                //basic command setup
                CreateCommand create = configureBasicCreateCommand(env);

                // configure network
                monitor.setCurrentTaskName("Checking network configuration");
                // Network options are added first; the checks inside can abort creation before any
                // directory is made or any container command runs.
                configureNetworkProperties(create, env);
                monitor.workDone(0.3);

                // configure host docker
                monitor.setCurrentTaskName("Analyzing Docker environment");
                configureHostDockerPath(create, env);
                monitor.workDone(0.4);

                // check working dir
                monitor.setCurrentTaskName("Checking shared folders");
                File workspaceDataDir = validateWorkspaceDataDir(env);
                monitor.workDone(0.5);

                //setup docker volumes
                configureVolumes(create, env, workspaceDataDir);
                monitor.workDone(0.6);

                create.arg(CONTAINER_EXEC_COMMAND);

                create.exec(new SubProgressMonitor(monitor, 0.3));
            } catch (CheRuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new CheRuntimeException("Failed to create Che container", e);
            }

            try {
                // Re-reads the container list, with stopped ones included, so the new container
                // can be located by name and image.
                List<DockerContainer> containers = env.getDocker().ps().all(true).exec(new SubProgressMonitor(monitor, 0.3));
                env.setContainers(containers);

                env.setCheContainer(getCheContainer(env));
                monitor.workDone(1);
            } catch (Exception e) {
                throw new CheRuntimeException("Failed to update Docker container list", e);
            }

            if (env.getCheContainer() == null) {
                throw new CheRuntimeException("Che Docker container not found");
            }
        }

        /**
         * Requires env.getCheImage() to be set already, by PullImageStep.run or its isNeeded.
         */
        private static CreateCommand configureBasicCreateCommand(DockerEnvironment env) {
            CreateCommand create = env.getDocker().create()
                    .image(env.getCheImage())
                    .name(CONTAINER_NAME)
                    .restart(AbstractCreateCommand.RestartPolicy.ALWAYS)
                    .env(CONTAINER_DIR_ENV_VARIABLE, CONTAINER_DIR);
            return create;
        }

        /**
         * Creates the four host directories (existing ones are kept) before mapping them, then
         * binds each to its fixed location in the container, plus the Docker socket.
         */
        private static void configureVolumes(CreateCommand create, DockerEnvironment env, File workspaceDataDir) throws IOException {
            File hostLibDir = new File(workspaceDataDir, HOST_LIB_DIR);
            File hostWorkspacesDir = new File(workspaceDataDir, HOST_WORKSPACES_DIR);
            File hostStorageDir = new File(workspaceDataDir, HOST_STORAGE_DIR);
            File hostContainerConfDir = new File(workspaceDataDir, HOST_CONF_DIR);
            hostLibDir.mkdirs();
            hostWorkspacesDir.mkdirs();
            hostStorageDir.mkdirs();
            hostContainerConfDir.mkdirs();

            DockerMachine dockerMachine = env.getDocker().machine();
            String hostLibPath = dockerMachine.mapHostPath(hostLibDir);
            String hostWorkspacesPath = dockerMachine.mapHostPath(hostWorkspacesDir);
            String hostStoragePath = dockerMachine.mapHostPath(hostStorageDir);
            String hostContainerConfPath = dockerMachine.mapHostPath(hostContainerConfDir);

            create
                .volume(DOCKER_SOCKET, DOCKER_SOCKET)
                .volume(hostLibPath, LIB_COPY_DIR)
                .volume(hostWorkspacesPath, WORKSPACES_DIR)
                .volume(hostStoragePath, STORAGE_DIR)
                .volume(hostContainerConfPath, CONTAINER_DIR);

            // When the mapped lib path differs from CHE_HOME_DIR or the mapped workspaces path
            // differs from WORKSPACES_DIR, both host paths are also mounted at identical paths
            // inside the container, and che.properties is pointed at those host paths.
            if (!CHE_HOME_DIR.equals(hostLibPath) || !WORKSPACES_DIR.equals(hostWorkspacesPath)) {
                // also mount the host paths at the same location and point che.properties at them
                create.volume(hostLibPath, hostLibPath);
                create.volume(hostWorkspacesPath, hostWorkspacesPath);
                fixCheProperties(new File(hostContainerConfDir, CHE_PROPERTIES), hostLibPath, hostWorkspacesPath);
            }
        }

        private static void configureNetworkProperties(CreateCommand create, DockerEnvironment env) {
            // Runs before any address is chosen, so an occupied RMI port stops creation
            // immediately.
            checkRMIPortAvailable(env);

            // Fills in any unset IP or port on the environment; a value that could not be found
            // stays null or 0 and its argument is simply omitted below.
            initEnvIpAndPort(env);
            String ip = env.getIp();
            int port = env.getPort();

            create.net(NET_MODE);
            if (ip != null) {
                create.arg(REMOTE_IP_ARG + ip);
            }
            if (port != 0) {
                create.arg(REMOTE_PORT_ARG + port);
            }
        }

        private static void configureHostDockerPath(CreateCommand create, DockerEnvironment env) {
            // When no host docker binary is found, the container gets no docker mount at
            // CONTAINER_DOCKER_PATH and creation goes on.
            String hostDocker = getHostDockerCommand(env.getDocker());
            if (hostDocker != null) {
                create.volume(hostDocker, CONTAINER_DOCKER_PATH);
            }
        }

        private static File validateWorkspaceDataDir(DockerEnvironment env) throws IOException {
            File workspaceDataDir = env.getWorkspaceDataDir();
            // Only the mapped path is needed here, for the bind-mount test; the unmapped directory
            // is returned for the later volume setup.
            String workspaceDataPath = env.getDocker().machine().mapHostPath(workspaceDataDir);
            checkBindable(env.getDocker(), workspaceDataDir, workspaceDataPath);
            return workspaceDataDir;
        }

        private static String getHostDockerCommand(Docker docker) {
            // Builds one find command over all search directories, for example "find /host/bin
            // /host/usr/bin /host/usr/local/bin /host/usr/share/bin -name docker".
            RunCommand findCmd = docker.machine().adminImageCommand().arg("find");
            String hostPrefix = "/host";
            for (String path : HOST_DOCKER_SEARCH_PATH) {
                String containerPath = hostPrefix + path;
                findCmd.volume(path, containerPath).arg(containerPath);
            }
            findCmd.args("-name", DOCKER_COMMAND_NAME);
            try {
                String results = findCmd.exec(null);
                IOUtils.SimpleLineOutputProcessor processor = new IOUtils.SimpleLineOutputProcessor();
                IOUtils.get().processLines(results, processor);
                String dockerPath = Commons.trim(processor.first());
                // Only the first match is used, with the /host prefix stripped:
                // "/host/usr/bin/docker" becomes "/usr/bin/docker". An empty result gives null, as
                // does any failure, which is logged as a warning.
                return Commons.isEmpty(dockerPath) ? null : dockerPath.substring(hostPrefix.length());
            } catch (Exception e) {
                LogManager.get().log(Level.WARNING, "Failed to find docker command on host", e);
                return null;
            }
        }

        private static void checkRMIPortAvailable(DockerEnvironment env) {
            try {
                // Asks for a free port in the one-port range 32001..32001; any other result is
                // treated as that port being taken.
                int port = env.getDocker().machine().getFreeHostPort(32001, 32001);
                if (port != 32001) {
                    throw new CheRuntimeException("Failed to create Che container - RMI port 32001 already in use");
                }
            } catch (CheRuntimeException ex) {
                throw ex;
            } catch (Exception ex) {
                // Any other failure of the check is logged as severe but does not stop container
                // creation.
                LogManager.get().log(Level.SEVERE, "Failed to check RMI port availability. Continuing, but setup might fail later...", ex);
            }
        }

        private static void checkBindable(Docker docker, File workspaceDataDir, String workspaceDataPath) throws IOException {
            //check that bind mounting works on mac and windows
            if (OSUtils.get().IS_OS_MAC_OSX || OSUtils.get().IS_OS_WINDOWS) {
                // The test file is written into the workspace data dir with a nanoTime-based
                // message, so a stale file from an earlier run cannot produce a false match.
                File tempFile = File.createTempFile(".bindmounttest-", ".tmp", workspaceDataDir);
                String boundPath = "/bindmounttest";
                String boundFile = boundPath + "/" + tempFile.getName();
                String testMessage = "bind-mount-test-" + System.nanoTime();
                try (PrintWriter writer = new PrintWriter(tempFile)) {
                    writer.println(testMessage);
                }

                String result;
                try {
                    // A helper container binds the mapped path at /bindmounttest and cats the
                    // file; if the output lacks the message, the mapping does not reach the host
                    // directory and CheVolumeMountingException is thrown.
                    result = docker.machine().adminImageCommand().volume(workspaceDataPath, boundPath).arg("cat").arg(boundFile).exec(null);
                } catch (Exception ex) {
                    throw new CheRuntimeException("Error checking volume bind mounting", ex);
                }
                if (!result.contains(testMessage)) {
                    throw new CheVolumeMountingException(workspaceDataDir, workspaceDataPath);
                }
            }
        }

        private static void fixCheProperties(File cheConfig, String libPath, String workspacesPath)
                throws IOException {
            Properties cheProperties = new Properties();
            // A missing file starts from empty properties, so all four entries count as changed
            // and the file is created.
            if (cheConfig.exists()) {
                try (FileReader reader = new FileReader(cheConfig)) {
                    cheProperties.load(reader);
                }
            }

            boolean changed = ensureProperty(cheProperties, STORAGE_PATH_PROPERTY, workspacesPath);
            // ensureProperty is called first in each line so that the put always happens; with
            // changed on the left, || would skip the later updates once one had changed.
            changed = ensureProperty(cheProperties, AGENT_ARCHIVE_PROPERTY, libPath + AGENT_ARCHIVE) || changed;
            changed = ensureProperty(cheProperties, TERMINAL_COMMAND_AMD64_PROPERTY, libPath + TERMINAL_COMMAND_AMD64) || changed;
            changed = ensureProperty(cheProperties, TERMINAL_COMMAND_ARM64_PROPERTY, libPath + TERMINAL_COMMAND_ARM64) || changed;

            // The file is rewritten only if some value was absent or different, so an up-to-date
            // che.properties is left untouched.
            if (changed) {
                try (FileWriter writer = new FileWriter(cheConfig)) {
                    cheProperties.store(writer, null);
                }
            }
        }

        private static boolean ensureProperty(Properties cheProperties, String property, String value) {
            // Properties.put returns the previous value, so a change is either a new key or a
            // different value.
            Object oldValue = cheProperties.put(property, value);
            return oldValue == null || !oldValue.equals(value);
        }

        @Override
        public boolean isNeeded(DockerEnvironment env) {
            // Side effect: caches the found container on the environment, which StartContainerStep
            // depends on.
            if (env.getCheContainer() == null) {
                env.setCheContainer(getCheContainer(env));
            }
            return env.getCheContainer() == null;
        }

    }

    private static class StartContainerStep implements ProvisionStep<DockerEnvironment> {

        @Override
        public double getTotalWork() {
            return 10;
        }

        @Override
        public void run(DockerEnvironment env, ProgressMonitor monitor) {
            try {
                // Runs on every start: a privileged helper container with the Docker socket
                // mounted runs chmod 777 on it, and a failure aborts before the Che container is
                // started.
                env.getDocker().machine().adminImageCommand().privileged(true)
                    .volume(DOCKER_SOCKET, DOCKER_SOCKET).args("chmod", "777", DOCKER_SOCKET).exec(new SubProgressMonitor(monitor, 0.1));
            } catch (Exception e) {
                throw new CheRuntimeException("Failed to fix permissions on docker communication socket", e);
            }

            DockerContainer cheContainer = env.getCheContainer();
            // This can only happen if neither CreateContainerStep's run nor its isNeeded found a
            // container.
            if (cheContainer == null) {
                throw new CheRuntimeException("No Che Docker container available");
            }

            try {
                env.getDocker().start().container(cheContainer).exec(new SubProgressMonitor(monitor, 0.9));
            } catch (Exception e) {
                throw new CheRuntimeException("Failed to download Che image for Docker", e);
            }
        }

        @Override
        public boolean isNeeded(DockerEnvironment env) {
            DockerContainer che = env.getCheContainer();
            DockerContainer.ContainerStatusInfo status = che == null ? null : che.getStatus();
            // Because && binds tighter than ||, this reads: no container, or no status, or a
            // status that is neither RESTARTING nor UP; a container that is restarting or up is
            // left alone.
            return che == null || status == null || che.getStatus().getStatus() != DockerContainer.ContainerStatus.RESTARTING
                    && status.getStatus() != DockerContainer.ContainerStatus.UP;
        }

    }

    /**
     * Always runs, since isNeeded returns true, so even an already running container is waited for
     * and its URL marker rewritten.
     */
    private static class AwaitCheStartupStep implements ProvisionStep<DockerEnvironment> {

        @Override
        public double getTotalWork() {
            return 250;
        }

        @Override
        public void run(DockerEnvironment env, ProgressMonitor monitor) {
            // Needed again because when CreateContainerStep is skipped for an existing container,
            // the fresh environment has no IP or port yet.
            initEnvIpAndPort(env);

            String ip = env.getIp();
            int port = env.getPort();
            String cheUrl = "http://" + ip + ":" + port;

            // Retries with no limit until a request to the URL succeeds; only IOException is
            // retried, so other request failures end the step.
            while (true) {
                long start = System.currentTimeMillis();
                try {
                    BasicRequestFactory requests = new BasicRequestFactory(env.getApplication().getRequestContext());
                    requests.createExhaustInputRequest(cheUrl).execute();
                    break;
                } catch (IOException e) {
                    long took = System.currentTimeMillis() - start;
                    // Each attempt is padded to at least 5 seconds: an attempt that failed after
                    // 1200 ms sleeps another 3800 ms, and one that took over 5000 ms retries at
                    // once.
                    long wait = 5000 - took;
                    if (wait > 0) {
                        try {
                            Thread.sleep(wait);
                        } catch (InterruptedException e1) {
                            throw new CheRuntimeException("Interrupted while waiting for Che server", e1);
                        }
                    }
                    // Moves progress a quarter of the remaining way on each failure, so it
                    // approaches but never reaches 1: from 0 it goes 0.25, then 0.4375, then about
                    // 0.578.
                    double oldProgress = monitor.getProgress();
                    double remaining = 1 - oldProgress;
                    monitor.workDone(oldProgress + 0.25 * remaining);
                }
            }

            try {
                writeCheUrl(cheUrl, env);
            } catch (IOException e) {
                throw new CheRuntimeException("Error writing Che url marker", e);
            }
        }

        private static void writeCheUrl(String cheUrl, DockerEnvironment env) throws IOException {
            // Written to .che_url in the workspace data dir, replacing any earlier content with
            // the single URL line.
            File cheUrlMarker = new File(env.getWorkspaceDataDir(), ".che_url");
            try (PrintWriter out = new PrintWriter(cheUrlMarker)) {
                out.println(cheUrl);
            }
        }

        @Override
        public boolean isNeeded(DockerEnvironment env) {
            return true;
        }

    }

    private static boolean isCheImage(DockerImage dockerImage) {
        return CHE_IMAGE_NAME.equals(dockerImage.getRepository()) && CHE_IMAGE_TAG.equals(dockerImage.getTag());
    }

    private static boolean isCheContainer(DockerContainer container, DockerEnvironment env) {
        // A container counts only if one of its names is exactly che and its image resolves,
        // through the current image list, to the Che image and tag.
        if (container.getNames().contains(CONTAINER_NAME)) {
            String imageId = container.getImage();
            DockerImage image = findImage(imageId, env);
            return image != null && isCheImage(image);
        }
        return false;
    }

    private static DockerImage findImage(String imageId, DockerEnvironment env) {
        for (DockerImage dockerImage : env.getImages()) {
            // A container's image reference matches in three ways: the bare repository when the
            // image's tag is null or latest, "repository:tag" (for example "codenvy/che:nightly"),
            // or the image ID.
            if ((imageId.equals(dockerImage.getRepository()) && (dockerImage.getTag() == null || DOCKER_LATEST_TAG.equals(dockerImage.getTag())))
                    || imageId.equals(dockerImage.getRepository() + ":" + dockerImage.getTag()) || imageId.equals(dockerImage.getId())) {
                return dockerImage;
            }
        }
        return null;
    }

    /**
     * Returns the first match in list order, or null for an empty list or no match.
     */
    private static DockerContainer getCheContainer(DockerEnvironment env) {
        List<DockerContainer> containers = env.getContainers();
        for (DockerContainer dockerContainer : containers) {
            if (isCheContainer(dockerContainer, env)) {
                return dockerContainer;
            }
        }
        return null;
    }

    private static DockerImage getCheImage(DockerEnvironment env) {
        for (DockerImage dockerImage : env.getImages()) {
            if (isCheImage(dockerImage)) {
                return dockerImage;
            }
        }
        return null;
    }

    /**
     * Only unset values are looked up, so values found earlier are reused across steps. On failure
     * the IP stays null and the port stays 0, and this is logged instead of thrown.
     */
    private static void initEnvIpAndPort(DockerEnvironment env) {
        String ip = env.getIp();
        int port = env.getPort();

        if (ip == null) {
            try {
                ip = env.getDocker().machine().hostNetIp();
                env.setIp(ip);
            } catch (Exception e) {
                LogManager.get().log(Level.SEVERE, "Failed to retrieve host ip for Docker containers", e);
            }
        }
        if (port == 0) {
            try {
                // Searches 8080 through 8090; a result of 0 is stored and logged as no free port
                // found.
                port = env.getDocker().machine().getFreeHostPort(8080, 8090);
                env.setPort(port);
                if (port == 0) {
                    LogManager.get().log(Level.SEVERE, "Failed to find a free port in range 8080-8090");
                }
            } catch (Exception e) {
                LogManager.get().log(Level.SEVERE, "Failed to check for a free port", e);
            }
        }
    }

}
