/*
 * Turns the queries in Mylyn's task list into Oomph setup tasks, one MylynQueriesTask per distinct
 * repository URL, each holding one query per Mylyn query for that repository. build walks every
 * query, creates and registers a task in the container when a repository URL first appears, and
 * then adds a profile description of that repository. It next copies the query's summary, URL and
 * attributes into the task through the model factory. initTask runs on each task only after all
 * queries are attached. The nested Factory offers the builder only when the Mylyn tasks core and
 * UI are resolved.
 */
package de.ixveza.eclipse.launcher.oomph.setup.internal.builders.core.mylyn;

import de.ixveza.eclipse.launcher.oomph.core.index.DescriptionAttribute;
import de.ixveza.eclipse.launcher.oomph.core.index.DescriptionCategory;
import de.ixveza.eclipse.launcher.oomph.core.index.DescriptionElement;
import de.ixveza.eclipse.launcher.oomph.core.index.ProfilesIndexFactory;
import de.ixveza.eclipse.launcher.oomph.setup.builders.core.BasicSetupTaskBuilder;
import de.ixveza.eclipse.launcher.oomph.setup.builders.core.SetupTaskBuilder;
import de.ixveza.eclipse.launcher.oomph.util.ActivationUtil;
import de.ixveza.eclipse.launcher.oomph.util.EclipseOptional;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.mylyn.internal.tasks.core.RepositoryQuery;
import org.eclipse.mylyn.internal.tasks.ui.TasksUiPlugin;
import org.eclipse.oomph.setup.SetupTask;
import org.eclipse.oomph.setup.SetupTaskContainer;

public class MylynQueriesTaskBuilder extends BasicSetupTaskBuilder {
    public MylynQueriesTaskBuilder() {
        this.setLabel("Mylyn Queries");
        this.setDescription("Creates tasks for the queries in the Mylyn task list.");
    }

    public void build(SetupTaskContainer container, List<SetupTaskBuilder> dependencies, IProgressMonitor monitor) {
        // One factory serves the whole build because Static.createQuery casts the task it
        // receives.
        MylynQueriesModelFactory factory = MylynQueriesModelFactory.newInstance();
        // Keyed by repository URL: for example five queries against two repositories give two
        // tasks.
        Map<String, SetupTask> tasks = new HashMap();
        Iterator iterator = TasksUiPlugin.getTaskList().getQueries().iterator();

        while(iterator.hasNext()) {
            RepositoryQuery repositoryQuery = (RepositoryQuery) iterator.next();
            String repositoryURL = repositoryQuery.getRepositoryUrl();
            SetupTask task = tasks.get(repositoryURL);
            if (task == null) {
                String connectorKind = repositoryQuery.getConnectorKind();
                task = factory.createQueriesTask(repositoryURL, connectorKind);
                // The ID comes from the repository URL, with a "mylyn.queries." prefix added in
                // generateTaskId.
                task.setID(this.generateTaskId(repositoryURL));
                container.getSetupTasks().add(task);
                tasks.put(repositoryURL, task);
                // This runs only on the first query for a URL, so each repository gets exactly one
                // description element, built from that first query's connector kind and URL.
                this.appendProfileDescription(task, repositoryQuery);
            }

            String summary = repositoryQuery.getSummary();
            String url = repositoryQuery.getUrl();
            // The map is passed on as is; the factory copies its entries and skips a null map.
            Map<String, String> attributes = repositoryQuery.getAttributes();
            factory.createQuery(task, summary, url, attributes);
        }

        // Runs after every query is attached so initTask sees each task complete; HashMap gives no
        // fixed order for the tasks.
        iterator = tasks.values().iterator();

        while(iterator.hasNext()) {
            SetupTask task = (SetupTask) iterator.next();
            this.initTask(task);
        }

    }

    /**
     * Adds to the task's "taskrepositories" category, labelled "Task Repositories", one
     * description element with two attributes, repositoryType set from the connector kind and
     * repositoryURL set from the repository URL. The work runs inside an EclipseOptional safeRun
     * rather than directly in build.
     */
    private void appendProfileDescription(final SetupTask task, final RepositoryQuery repositoryQuery) {
        EclipseOptional.run(new EclipseOptional() {
            protected void safeRun() throws Exception {
                DescriptionCategory category = MylynQueriesTaskBuilder.getDescriptionCategory(task, "taskrepositories", "Task Repositories");
                DescriptionElement descriptionElement = ProfilesIndexFactory.eINSTANCE.createDescriptionElement();
                DescriptionAttribute repositoryTypeAttribute = ProfilesIndexFactory.eINSTANCE.createDescriptionAttribute();
                repositoryTypeAttribute.setKey("repositoryType");
                repositoryTypeAttribute.setValue(repositoryQuery.getConnectorKind());
                descriptionElement.getAttributes().add(repositoryTypeAttribute);
                DescriptionAttribute repositoryURLAttribute = ProfilesIndexFactory.eINSTANCE.createDescriptionAttribute();
                repositoryURLAttribute.setKey("repositoryURL");
                repositoryURLAttribute.setValue(repositoryQuery.getRepositoryUrl());
                descriptionElement.getAttributes().add(repositoryURLAttribute);
                // The element is added to the category only after both of its attributes are set.
                category.getDescriptionElements().add(descriptionElement);
            }
        });
    }

    /**
     * Joins the fixed prefix "mylyn.queries." with the part IdHelper derives from the URL.
     */
    private String generateTaskId(String repositoryURL) {
        String repositoryIdPart = IdHelper.getUriIdPart(repositoryURL, false, true);
        return "mylyn.queries." + repositoryIdPart;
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
         * tasks core and the second for the tasks UI.
         */
        private static boolean MYLYN_QUERIES_AVAILABLE = ActivationUtil.packageOrBundleResolved("org.eclipse.mylyn.internal.tasks.core", "org.eclipse.mylyn.tasks.core") && ActivationUtil.packageOrBundleResolved("org.eclipse.mylyn.internal.tasks.ui", "org.eclipse.mylyn.tasks.ui");

        public Factory() {
        }

        public boolean isEnabled() {
            return MYLYN_QUERIES_AVAILABLE;
        }

        /**
         * Adds a new builder on each call, but only when the Mylyn tasks packages were found.
         */
        public void collectBuilders(List<SetupTaskBuilder> builders) {
            if (this.isEnabled()) {
                builders.add(new MylynQueriesTaskBuilder());
            }

        }
    }
}
