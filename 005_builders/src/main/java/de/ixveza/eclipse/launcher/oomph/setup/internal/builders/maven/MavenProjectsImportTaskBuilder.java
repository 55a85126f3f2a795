/*
 * Contributes Maven project import tasks to generated setups by filling the hooks of
 * AbstractProjectImportTaskBuilder. A project is accepted only when its pom.xml is versioned. Each
 * task comes from a MavenModelFactory, and source locators are appended to that task's list
 * through the same factory. The nested Factory registers one builder only when m2e is resolved.
 */
package de.ixveza.eclipse.launcher.oomph.setup.internal.builders.maven;

import de.ixveza.eclipse.launcher.oomph.setup.builders.core.BasicSetupTaskBuilder;
import de.ixveza.eclipse.launcher.oomph.setup.builders.core.SetupTaskBuilder;
import de.ixveza.eclipse.launcher.oomph.setup.builders.core.SourceLocatorProvider;
import de.ixveza.eclipse.launcher.oomph.setup.internal.builders.AbstractProjectImportTaskBuilder;
import de.ixveza.eclipse.launcher.oomph.util.ActivationUtil;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.oomph.resources.SourceLocator;
import org.eclipse.oomph.setup.SetupTask;

public class MavenProjectsImportTaskBuilder extends AbstractProjectImportTaskBuilder<SetupTask> {
  /**
   * Chosen when the builder is constructed, so every task this builder creates and fills goes
   * through the same static or reflective variant.
   */
  private MavenModelFactory factory = MavenModelFactory.newInstance();

  @Override
  protected Class<SetupTask> getTaskType() {
    return SetupTask.class;
  }

  @Override
  protected boolean acceptProject(final SourceLocatorProvider sourceLocatorProvider, final IProject project) {
    // getFile only builds a resource handle, so the file may not exist; isVersioned decides
    // whether the project qualifies.
    final IFile pomFile = project.getFile("pom.xml");

    return isVersioned(sourceLocatorProvider, pomFile);
  }

  @Override
  protected void addSourceLocator(final SetupTask importTask, final SourceLocator sourceLocator) {
    // Mutates the task's own locator list instead of replacing it, so earlier locators are kept.
    factory.getSourceLocators(importTask).add(sourceLocator);
  }

  @Override
  protected SetupTask createImportTask(final SetupTask provider) {
    final SetupTask task = factory.createTask();
    return task;
  }

  @Override
  protected String taskIdPrefix() {
    // Prefix for the ids of the generated import tasks.
    return "import.maven";
  }

  public static class Factory extends BasicSetupTaskBuilder.BasicFactory {
    /**
     * Evaluated once, when the class is initialized, so a later change in bundle resolution is not
     * seen.
     */
    private static boolean MAVEN_AVAILABLE = ActivationUtil.packageOrBundleResolved("org.eclipse.m2e.core") && MavenModelFactory.newInstance() != null;

    @Override
    public boolean isEnabled() {
      return MAVEN_AVAILABLE;
    }

    @Override
    public void collectBuilders(final List<SetupTaskBuilder> builders) {
      // The check is repeated here so that a disabled factory contributes nothing.
      if (!isEnabled()) {
        return;
      }

      builders.add(new MavenProjectsImportTaskBuilder());
    }

  }
}
