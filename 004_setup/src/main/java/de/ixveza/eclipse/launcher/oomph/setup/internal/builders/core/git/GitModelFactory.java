/*
 * Builds a Git clone setup task from a task id, remote name, checkout branch and fetch and push
 * URIs. newInstance asks ModelPackage whether the Git model descriptor is dynamic. If it is,
 * Reflective creates the task and sets its features by name; otherwise Static uses the generated
 * Oomph Git factory. Both paths set the same features to the same values.
 */
package de.ixveza.eclipse.launcher.oomph.setup.internal.builders.core.git;

import de.ixveza.eclipse.launcher.oomph.setup.internal.builders.core.model.CoreModelDescriptors;
import de.ixveza.eclipse.launcher.oomph.setup.internal.builders.core.model.ModelElement;
import de.ixveza.eclipse.launcher.oomph.setup.internal.builders.core.model.ModelPackage;

import org.eclipse.oomph.setup.SetupTask;
import org.eclipse.oomph.setup.git.GitCloneTask;
import org.eclipse.oomph.setup.git.GitFactory;
import org.eclipse.oomph.setup.git.GitPackage;

public abstract class GitModelFactory {
    public static GitModelFactory newInstance() {
        ModelPackage modelPackage = ModelPackage.get(CoreModelDescriptors.GIT);
        if(modelPackage.isDynamic()) {
            return new Reflective(modelPackage);
        } else {
            return new Static();
        }
    }

    /**
     * The remoteBranch argument becomes the task's checkout branch.
     */
    public abstract SetupTask createTask(String id, String remoteName, String remoteBranch, String remoteURI, String pushURI);

    public static class Static extends GitModelFactory {
        @Override
        public GitCloneTask createTask(String task_ID, String remoteName, String branchName, String remoteURI,
                                       String pushURI) {
            GitCloneTask task = GitFactory.eINSTANCE.createGitCloneTask();

            task.setID(task_ID);
            // Setting the location to null and then unsetting it leaves the feature in its unset
            // state rather than explicitly set to null.
            task.setLocation(null);
            task.eUnset(GitPackage.Literals.GIT_CLONE_TASK__LOCATION);
            task.setCheckoutBranch(branchName);
            task.setRemoteName(remoteName);
            task.setRemoteURI(remoteURI);
            task.setPushURI(pushURI);

            return task;
        }
    }

    public static class Reflective extends GitModelFactory {
        private final ModelPackage modelPackage;

        private Reflective(ModelPackage modelPackage) {
            this.modelPackage = modelPackage;
        }

        @Override
        public SetupTask createTask(String task_ID, String remoteName, String branchName, String remoteURI, String pushURI) {
            ModelElement<SetupTask> task = modelPackage.createTask("GitCloneTask");

            task.element().setID(task_ID);
            // These feature names must match those of the Git clone task model, because the
            // reflective path has no generated accessors to check them.
            task.set("location", null);
            task.unset("location");
            task.set("checkoutBranch", branchName);
            task.set("remoteName", remoteName);
            task.set("remoteURI", remoteURI);
            task.set("pushURI", pushURI);

            return task.element();
        }
    }
}
