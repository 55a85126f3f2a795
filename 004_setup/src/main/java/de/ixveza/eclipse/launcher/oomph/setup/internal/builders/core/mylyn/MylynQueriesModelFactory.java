/*
 * Creates Oomph Mylyn queries-task model objects, either through the generated MylynFactory
 * (Static) or by feature name on a dynamic model package (Reflective). newInstance picks the
 * variant from whether the Mylyn model package is dynamic. A caller makes one task per repository
 * with createQueriesTask, then calls createQuery for each query. Each call sets the query's
 * summary and URL, attaches it to the task's queries, and copies the attribute map entry by entry.
 * Both calls must use the same implementation because Static casts the task.
 */
package de.ixveza.eclipse.launcher.oomph.setup.internal.builders.core.mylyn;

import de.ixveza.eclipse.launcher.oomph.setup.internal.builders.core.model.CoreModelDescriptors;
import de.ixveza.eclipse.launcher.oomph.setup.internal.builders.core.model.ModelElement;
import de.ixveza.eclipse.launcher.oomph.setup.internal.builders.core.model.ModelPackage;

import java.util.Iterator;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.oomph.setup.SetupTask;
import org.eclipse.oomph.setup.mylyn.MylynFactory;
import org.eclipse.oomph.setup.mylyn.MylynQueriesTask;
import org.eclipse.oomph.setup.mylyn.Query;

public abstract class MylynQueriesModelFactory {
    /**
     * Returns a new task holding the repository URL and connector kind; adding it to a container
     * is left to the caller.
     */
    public abstract SetupTask createQueriesTask(String repositoryURL, String connectorKind);

    /**
     * Creates a query, attaches it to the task and copies the attributes; a null map adds no
     * attributes.
     */
    public abstract EObject createQuery(SetupTask task, String summary, String url, Map<String, String> attributes);

    /**
     * The decision is made on each call, so one instance should serve a whole build.
     */
    public static MylynQueriesModelFactory newInstance() {
        ModelPackage modelPackage = ModelPackage.get(CoreModelDescriptors.MYLYN);
        if (modelPackage.isDynamic()) {
            return new Reflective(modelPackage);
        }
        return new Static();
    }

    public static class Static extends MylynQueriesModelFactory {
        public MylynQueriesTask createQueriesTask(String repositoryURL, String connectorKind) {
            MylynQueriesTask task = MylynFactory.eINSTANCE.createMylynQueriesTask();
            task.setRepositoryURL(repositoryURL);
            task.setConnectorKind(connectorKind);
            return task;
        }

        public Query createQuery(SetupTask task, String summary, String url, Map<String, String> attributes) {
            Query query = MylynFactory.eINSTANCE.createQuery();
            query.setSummary(summary);
            query.setURL(url);
            ((MylynQueriesTask) task).getQueries().add(query);
            if (attributes != null) {
                Iterator entryIterator = attributes.entrySet().iterator();

                while(entryIterator.hasNext()) {
                    Map.Entry<String, String> entry = (Map.Entry) entryIterator.next();
                    // Copies each entry one at a time; a key already present in the query's
                    // attributes gets the incoming value.
                    query.getAttributes().put(entry.getKey(), entry.getValue());
                }
            }

            return query;
        }
    }

    public static class Reflective extends MylynQueriesModelFactory {
        private final ModelPackage modelPackage;

        /**
         * Private, so Reflective instances come only from newInstance.
         */
        private Reflective(ModelPackage modelPackage) {
            this.modelPackage = modelPackage;
        }

        public SetupTask createQueriesTask(String repositoryURL, String connectorKind) {
            // The type and feature names are plain strings and must match the dynamic model
            // exactly.
            ModelElement<SetupTask> task = modelPackage.createTask("MylynQueriesTask");
            task.set("repositoryURL", repositoryURL);
            task.set("connectorKind", connectorKind);
            return task.element();
        }

        public EObject createQuery(SetupTask task, String summary, String url, Map<String, String> attributes) {
            ModelElement<EObject> taskElement = new ModelElement<>(task);
            // The query is created through the task's "queries" feature, the reflective
            // counterpart of adding it to getQueries.
            ModelElement<?> query = taskElement.newChild("queries");
            query.set("summary", summary);
            // The feature is spelled "uRL", the name behind the generated setURL used in Static;
            // any other spelling would not match.
            query.set("uRL", url);
            if (attributes != null) {
                // The attributes feature is looked up once, before the loop, and reused for every
                // entry.
                EStructuralFeature feature = query.feature("attributes");
                Iterator entryIterator = attributes.entrySet().iterator();

                while(entryIterator.hasNext()) {
                    Map.Entry<String, String> entry = (Map.Entry) entryIterator.next();
                    query.put(feature, entry.getKey(), entry.getValue());
                }
            }

            return query.element();
        }
    }
}
