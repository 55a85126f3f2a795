package de.ixveza.eclipse.launcher.che.install.impl;

import de.ixveza.eclipse.launcher.ApplicationInterface;
import de.ixveza.eclipse.launcher.che.exception.CheRuntimeException;
import de.ixveza.eclipse.launcher.utils.ProgressMonitor;
import de.ixveza.eclipse.launcher.utils.SubProgressMonitor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs Che lifecycle operations as ordered lists of steps that share one environment of type E,
 * which is created fresh for every up, down or destroy.
 */
public abstract class AbstractCheProvisioner<E> {

    /**
     * One unit of provisioning work. getTotalWork is a relative weight, not a fixed unit; it only
     * matters compared with the other needed steps of the same run.
     */
    public interface ProvisionStep<E> {

        double getTotalWork();

        void run(E environment, ProgressMonitor monitor);

        boolean isNeeded(E environment);

    }

    protected final ApplicationInterface application;
    protected File workspaceDataDir;

    public AbstractCheProvisioner(ApplicationInterface applicationInterface) {
        this.application = applicationInterface;
    }

    public void setWorkspaceDataDir(File workspaceDataDir) {
        this.workspaceDataDir = workspaceDataDir;
    }

    public File getWorkspaceDataDir() {
        return workspaceDataDir;
    }

    /**
     * Create the environment the provisioning steps run in
     *
     * @return the provisioning environment
     */
    protected abstract E createEnvironment(ProgressMonitor monitor) throws Exception;

    /**
     * Create the steps used to re/start Che
     *
     * @return the steps to start che
     */
    protected abstract List<ProvisionStep<E>> createUpSteps();

    /**
     * Create the steps used to stop Che
     *
     * @return the steps to stop che
     */
    protected abstract List<ProvisionStep<E>> createDownSteps();

    /**
     * Create the steps used to stop and uninstall Che
     *
     * @return the steps to stop and uninstall che
     */
    protected abstract List<ProvisionStep<E>> createDestroySteps();

    /**
     * provides the log output of the provisioners' container in 'follow mode'.
     *
     * @return an InputStream to which the log output is sent
     * @throws IOException
     * @throws InterruptedException
     */
    public abstract InputStream log(boolean follow) throws IOException, InterruptedException;

    /**
     * Starts the provisioned Che service
     *
     * @param monitor
     */
    public void up(ProgressMonitor monitor) {

        List<ProvisionStep<E>> steps = createUpSteps();
        run(steps, monitor);
    }

    /**
     * Stops the provisioned Che service
     *
     * @param monitor
     */
    public void down(ProgressMonitor monitor) {
        List<ProvisionStep<E>> steps = createDownSteps();
        run(steps, monitor);
    }

    /**
     * Stops and uninstalls the provisioned Che service
     *
     * @param monitor
     */
    public void destroy(ProgressMonitor monitor) {
        List<ProvisionStep<E>> steps = createDestroySteps();
        run(steps, monitor);
    }

    /**
     * Progress is split 2% for creating the environment and 98% for the steps. An exception from
     * createEnvironment is wrapped in CheRuntimeException. An exception from a step propagates as
     * is, the remaining steps are skipped and monitor.done is not called.
     */
    protected void run(List<ProvisionStep<E>> steps, ProgressMonitor monitor) throws CheRuntimeException {

        ProgressMonitor statusMonitor = new SubProgressMonitor(monitor, 0.02d);
        E provisionEnvironment;

        try {
            provisionEnvironment = createEnvironment(statusMonitor);
        } catch (Exception e) {
            throw new CheRuntimeException("Failed to configure provisioning environment", e);
        }

        ProgressMonitor stepsMonitor = new SubProgressMonitor(monitor, 0.98d);

        // filter needed steps
        List<ProvisionStep<E>> neededSteps = new ArrayList<>();
        double totalWork = 0;
        // isNeeded is asked once per step, all before any step runs. A step that only becomes
        // needed through an earlier step in the same run is therefore still skipped.
        for (ProvisionStep<E> provisionStep : steps) {
            if (provisionStep.isNeeded(provisionEnvironment)) {
                neededSteps.add(provisionStep);
                totalWork += provisionStep.getTotalWork();
            }
        }

        // each step gets its share of the total work
        for (ProvisionStep<E> provisionStep : neededSteps) {
            // Share of the 98%: with needed steps weighing 3 and 1, they get 0.75 and 0.25. When
            // no step is needed, this loop never runs and nothing is divided.
            provisionStep.run(provisionEnvironment, new SubProgressMonitor(stepsMonitor, provisionStep.getTotalWork() / totalWork));
        }

        monitor.done();
    }
}
