/*
 * Turns Mylyn's list of build plans into Oomph setup tasks, one MylynBuildsTask per distinct
 * server URL, each holding one build plan per Mylyn plan on that server. build walks every plan in
 * the Builds UI model, creates and registers a task in the container the first time a server URL
 * appears, then attaches the plan to that server's task through the model factory. initTask runs
 * on each task only after all plans are attached. The nested Factory offers the builder only when
 * the Mylyn builds core and UI are resolved.
 */
package de.ixveza.eclipse.launcher.oomph.setup.internal.builders.core.mylyn;

import de.ixveza.eclipse.launcher.oomph.setup.builders.core.BasicSetupTaskBuilder;
import de.ixveza.eclipse.launcher.oomph.setup.builders.core.SetupTaskBuilder;
import de.ixveza.eclipse.launcher.oomph.util.ActivationUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.mylyn.builds.core.IBuildPlan;
import org.eclipse.mylyn.builds.core.IBuildServer;
import org.eclipse.mylyn.internal.builds.ui.BuildsUiInternal;
import org.eclipse.oomph.setup.SetupTask;
import org.eclipse.oomph.setup.SetupTaskContainer;

public class MylynBuildsTaskBuilder extends BasicSetupTaskBuilder {
    public MylynBuildsTaskBuilder() {
        this.setLabel("Mylyn Builds");
        this.setDescription("Creates tasks for the build plans in the Mylyn builds list.");
    }

    public void build(SetupTaskContainer container, List<SetupTaskBuilder> dependencies, IProgressMonitor monitor) {
        // One factory serves the whole build because Static.createBuildPlan casts the task it
        // gets, so tasks and plans must come from the same implementation.
        MylynBuildsModelFactory factory = MylynBuildsModelFactory.newInstance();
        // Keyed by server URL: for example three plans spread over two servers give two tasks, one
        // of them holding two plans.
        Map<String, SetupTask> tasks = new HashMap();
        Iterator iterator = BuildsUiInternal.getModel().getPlans().iterator();

        while(iterator.hasNext()) {
            IBuildPlan buildPlan = (IBuildPlan) iterator.next();
            IBuildServer buildServer = buildPlan.getServer();
            String serverURL = buildServer.getUrl();
            SetupTask task = tasks.get(serverURL);
            if (task == null) {
                String connectorKind = buildServer.getConnectorKind();
                task = factory.createBuildTask(serverURL, connectorKind);
                // The ID comes from the server URL, with a "mylyn.builds." prefix added in
                // generateTaskId.
                task.setID(this.generateTaskId(serverURL));
                // The task joins the container before any plan is attached; later plans still
                // reach it because the map holds the same object.
                container.getSetupTasks().add(task);
                tasks.put(serverURL, task);
            }

            String name = buildPlan.getName();
            factory.createBuildPlan(task, name);
        }

        // Runs after the first loop so that initTask sees each task with all of its plans; HashMap
        // gives no fixed order for the tasks.
        iterator = tasks.values().iterator();

        while(iterator.hasNext()) {
            SetupTask task = (SetupTask) iterator.next();
            this.initTask(task);
        }

    }

    /**
     * Joins the fixed prefix "mylyn.builds." with the part IdHelper derives from the URL.
     */
    private String generateTaskId(String repositoryURL) {
        String repositoryIdPart = IdHelper.getUriIdPart(repositoryURL, false, true);
        return "mylyn.builds." + repositoryIdPart;
    }

    /**
     * build uses only the URL-based overload, so this task-based variant throws.
     */
    protected String generateTaskId(SetupTask task) {
        throw new UnsupportedOperationException();
    }

    public static class Factory extends BasicFactory {
        /**
         * Evaluated once when the class initializes; both checks must pass, the first for the
         * builds core and the second for the builds UI.
         */
        private static boolean MYLYN_BUILDS_AVAILABLE = ActivationUtil.packageOrBundleResolved("org.eclipse.mylyn.builds.core") && ActivationUtil.packageOrBundleResolved("org.eclipse.mylyn.internal.builds.ui", "org.eclipse.mylyn.builds.ui");

        public Factory() {
        }

        public boolean isEnabled() {
            return MYLYN_BUILDS_AVAILABLE;
        }

        /**
         * Adds a new builder on each call, but only when the Mylyn builds packages were found.
         */
        public void collectBuilders(List<SetupTaskBuilder> builders) {
            if (this.isEnabled()) {
                builders.add(new MylynBuildsTaskBuilder());
            }

        }
    }
}
