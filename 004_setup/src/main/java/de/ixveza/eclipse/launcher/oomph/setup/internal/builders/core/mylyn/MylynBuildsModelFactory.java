/*
 * Creates Oomph Mylyn builds-task model objects through one of two implementations picked at run
 * time. newInstance asks the model package for the Mylyn descriptor: when it is dynamic it returns
 * Reflective, which builds elements and sets features by string name through ModelElement,
 * otherwise Static, which uses the generated MylynFactory and typed setters. Callers create a task
 * first, then pass that same task to createBuildPlan once per plan, so both calls must come from
 * the same implementation.
 */
package de.ixveza.eclipse.launcher.oomph.setup.internal.builders.core.mylyn;

import de.ixveza.eclipse.launcher.oomph.setup.internal.builders.core.model.CoreModelDescriptors;
import de.ixveza.eclipse.launcher.oomph.setup.internal.builders.core.model.ModelElement;
import de.ixveza.eclipse.launcher.oomph.setup.internal.builders.core.model.ModelPackage;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.oomph.setup.SetupTask;
import org.eclipse.oomph.setup.mylyn.BuildPlan;
import org.eclipse.oomph.setup.mylyn.MylynBuildsTask;
import org.eclipse.oomph.setup.mylyn.MylynFactory;

public abstract class MylynBuildsModelFactory {
    /**
     * Returns a new task that holds the server URL and connector kind; adding it to a container is
     * left to the caller.
     */
    public abstract SetupTask createBuildTask(String serverURL, String connectorKind);

    /**
     * Creates a plan with the given name and attaches it to the task's build plans, so the caller
     * need not add the returned object again.
     */
    public abstract EObject createBuildPlan(SetupTask task, String name);

    /**
     * The choice is made anew on each call, so callers should keep one instance for a whole build.
     */
    public static MylynBuildsModelFactory newInstance() {
        ModelPackage modelPackage = ModelPackage.get(CoreModelDescriptors.MYLYN);
        if (modelPackage.isDynamic()) {
            return new Reflective(modelPackage);
        }
        return new Static();
    }

    public static class Static extends MylynBuildsModelFactory {
        public MylynBuildsTask createBuildTask(String serverURL, String connectorKind) {
            MylynBuildsTask task = MylynFactory.eINSTANCE.createMylynBuildsTask();
            task.setServerURL(serverURL);
            task.setConnectorKind(connectorKind);
            return task;
        }

        public BuildPlan createBuildPlan(SetupTask task, String name) {
            BuildPlan plan = MylynFactory.eINSTANCE.createBuildPlan();
            plan.setName(name);
            ((MylynBuildsTask) task).getBuildPlans().add(plan);
            return plan;
        }
    }

    public static class Reflective extends MylynBuildsModelFactory {
        private final ModelPackage modelPackage;

        /**
         * Private, so Reflective instances come only from newInstance.
         */
        private Reflective(ModelPackage modelPackage) {
            this.modelPackage = modelPackage;
        }

        public SetupTask createBuildTask(String serverURL, String connectorKind) {
            // The feature names must match the dynamic model's names exactly, since they are
            // looked up as strings.
            ModelElement<SetupTask> task = modelPackage.createTask("MylynBuildsTask");
            task.set("serverURL", serverURL);
            task.set("connectorKind", connectorKind);
            return task.element();
        }

        public EObject createBuildPlan(SetupTask task, String name) {
            ModelElement<EObject> taskElement = new ModelElement<>(task);
            // The plan is created through the task's "buildPlans" feature, the reflective
            // counterpart of adding it to getBuildPlans in Static.
            ModelElement<?> plan = taskElement.newChild("buildPlans");
            plan.set("name", name);
            return plan.element();
        }
    }
}
