/*
 * Creates target definition setup tasks that carry a handle and an optional serialized definition.
 * newInstance picks the compiled Profiles PDE model or, when that package is dynamic, a reflective
 * variant that creates the class and sets its features by name.
 */
package de.ixveza.eclipse.launcher.oomph.setup.internal.builders.pde;

import de.ixveza.eclipse.launcher.oomph.setup.internal.builders.ProfilesModelDescriptors;
import de.ixveza.eclipse.launcher.oomph.setup.internal.builders.core.model.ModelElement;
import de.ixveza.eclipse.launcher.oomph.setup.internal.builders.core.model.ModelPackage;
import de.ixveza.eclipse.launcher.oomph.tasks.pde.ProfilesPDEFactory;
import de.ixveza.eclipse.launcher.oomph.tasks.pde.ProfilesTargetDefinitionTask;

import org.eclipse.oomph.setup.SetupTask;

public abstract class TargetPlatformModelFactory {

  public abstract SetupTask createTask(String handle, String definition);

  public static class Static extends TargetPlatformModelFactory {

    @Override
    public ProfilesTargetDefinitionTask createTask(final String handle, final String definition) {
      // The definition is set even when it is null, so a handle-only task ends up with a null
      // definition.
      final ProfilesTargetDefinitionTask targetDefinitionTask = ProfilesPDEFactory.eINSTANCE.createProfilesTargetDefinitionTask();
      targetDefinitionTask.setHandle(handle);
      targetDefinitionTask.setDefinition(definition);
      return targetDefinitionTask;
    }

  }

  public static class Reflective extends TargetPlatformModelFactory {
    private final ModelPackage modelPackage;

    private Reflective(final ModelPackage modelPackage) {
      this.modelPackage = modelPackage;
    }

    @Override
    public SetupTask createTask(final String handle, final String definition) {
      final ModelElement<SetupTask> task = modelPackage.createTask("ProfilesTargetDefinitionTask");
      task.set("handle", handle);
      // When the definition is null the feature is left at its default, so the task refers to the
      // target only by its handle.
      if (definition != null) {
        task.set("definition", definition);
      }
      return task.element();
    }
  }

  public static TargetPlatformModelFactory newInstance() {
    final ModelPackage modelPackage = ModelPackage.get(ProfilesModelDescriptors.PDE);

    // Same selection rule as the Maven factory: a dynamic package forces reflective access.
    if (modelPackage.isDynamic()) {
      return new Reflective(modelPackage);
    }

    return new Static();
  }

}
