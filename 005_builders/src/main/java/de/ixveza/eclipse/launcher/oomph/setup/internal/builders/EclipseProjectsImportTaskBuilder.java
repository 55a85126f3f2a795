/*
 * Eclipse-project variant of the import builder: it creates ProjectsImportTask instances with ids
 * under "import.eclipse", adds each source locator to the task's locator list, and accepts a
 * project only when the providing builder reports its project description file as versioned. The
 * nested Factory registers a single instance, and isDependency decides which other import builders
 * must run first.
 */
package de.ixveza.eclipse.launcher.oomph.setup.internal.builders;

import de.ixveza.eclipse.launcher.oomph.setup.builders.core.BasicSetupTaskBuilder;
import de.ixveza.eclipse.launcher.oomph.setup.builders.core.SetupTaskBuilder;
import de.ixveza.eclipse.launcher.oomph.setup.builders.core.SourceLocatorProvider;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.oomph.resources.SourceLocator;
import org.eclipse.oomph.setup.SetupTask;
import org.eclipse.oomph.setup.projects.ProjectsFactory;
import org.eclipse.oomph.setup.projects.ProjectsImportTask;

public class EclipseProjectsImportTaskBuilder extends AbstractProjectImportTaskBuilder<ProjectsImportTask>
{
  public static class Factory extends BasicSetupTaskBuilder.BasicFactory
  {
    @Override
    public void collectBuilders(List<SetupTaskBuilder> builders)
    {
      builders.add(new EclipseProjectsImportTaskBuilder());
    }
  }

  @Override
  protected boolean isDependency(SetupTaskBuilder builder)
  {
    if (super.isDependency(builder))
    {
      return true;
    }

    if (builder instanceof AbstractProjectImportTaskBuilder)
    {
      // other Eclipse project import builders only count if they are true subclasses of this one
      if (builder instanceof EclipseProjectsImportTaskBuilder)
      {
        // A plain instance depends on a subclass instance, since the classes differ and the
        // subclass is assignable to it; a subclass instance does not depend on a plain one, and
        // same-class instances never depend on each other.
        if (getClass() == builder.getClass() || !getClass().isAssignableFrom(builder.getClass()))
        {
          return false;
        }
      }

      return true;
    }

    return false;
  }

  @Override
  protected boolean acceptProject(SourceLocatorProvider sourceLocatorProvider, IProject project)
  {
    // The description file is the ".project" file at the project root.
    IFile projectFile = project.getFile(IProjectDescription.DESCRIPTION_FILE_NAME);
    return isVersioned(sourceLocatorProvider, projectFile);
  }

  @Override
  protected void addSourceLocator(ProjectsImportTask importTask, SourceLocator sourceLocator)
  {
    importTask.getSourceLocators().add(sourceLocator);
  }

  @Override
  protected ProjectsImportTask createImportTask(SetupTask provider)
  {
    ProjectsImportTask task = ProjectsFactory.eINSTANCE.createProjectsImportTask();
    return task;
  }

  @Override
  protected Class<ProjectsImportTask> getTaskType()
  {
    return ProjectsImportTask.class;
  }

  @Override
  protected String taskIdPrefix()
  {
    return "import.eclipse";
  }
}
