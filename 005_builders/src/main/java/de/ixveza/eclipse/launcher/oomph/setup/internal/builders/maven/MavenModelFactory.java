/*
 * Creates Oomph Maven import tasks and reaches their source locator lists, either through the
 * compiled Maven setup model or, when that model package is dynamic, by looking up the class and
 * feature by name. newInstance picks the variant once, and callers should use the same factory for
 * createTask and getSourceLocators.
 */
package de.ixveza.eclipse.launcher.oomph.setup.internal.builders.maven;

import de.ixveza.eclipse.launcher.oomph.setup.internal.builders.ProfilesModelDescriptors;
import de.ixveza.eclipse.launcher.oomph.setup.internal.builders.core.model.ModelElement;
import de.ixveza.eclipse.launcher.oomph.setup.internal.builders.core.model.ModelPackage;

import org.eclipse.emf.common.util.EList;
import org.eclipse.oomph.resources.SourceLocator;
import org.eclipse.oomph.setup.SetupTask;
import org.eclipse.oomph.setup.maven.MavenFactory;
import org.eclipse.oomph.setup.maven.MavenImportTask;

public abstract class MavenModelFactory {

  public abstract EList<SourceLocator> getSourceLocators(SetupTask task);

  public abstract SetupTask createTask();

  public static class Static extends MavenModelFactory {
    @Override
    public MavenImportTask createTask() {
      return MavenFactory.eINSTANCE.createMavenImportTask();
    }

    @Override
    public EList<SourceLocator> getSourceLocators(final SetupTask task) {
      // The cast requires a MavenImportTask; callers add to the returned list, so it has to be the
      // task's own list.
      return ((MavenImportTask) task).getSourceLocators();
    }
  }

  public static class Reflective extends MavenModelFactory {
    private final ModelPackage modelPackage;

    private Reflective(final ModelPackage modelPackage) {
      this.modelPackage = modelPackage;
    }

    @Override
    public SetupTask createTask() {
      // Looks up the EClass by its name in the dynamic package.
      final ModelElement<SetupTask> task = modelPackage.createTask("MavenImportTask");
      return task.element();
    }

    @Override
    public EList<SourceLocator> getSourceLocators(final SetupTask task) {
      final ModelElement<SetupTask> taskElement = ModelElement.wrap(task);
      // Reads the multi-valued feature by name, matching the compiled model's getSourceLocators.
      return taskElement.many("sourceLocators");
    }
  }

  public static MavenModelFactory newInstance() {
    final ModelPackage modelPackage = ModelPackage.get(ProfilesModelDescriptors.MAVEN);

    // A dynamic package means the generated Maven classes cannot be used directly, so the
    // reflective variant is chosen.
    if (modelPackage.isDynamic()) {
      return new Reflective(modelPackage);
    }

    return new Static();
  }
}
