/*
 * Builds project-import setup tasks for the projects that source-locator providers find behind
 * existing setup tasks. build keeps the dependency builders that are SourceLocatorProviders,
 * collects the projects already claimed by ImportedProjectsAdapter instances anywhere in the
 * container tree, then walks the leaf tasks and, per provider, asks for unclaimed projects that
 * pass acceptProject. Each non-empty result becomes one import task in a compound named by the
 * builder label, tagged with an ImportedProjectsAdapter listing its projects. That adapter keeps
 * later tasks from claiming the same project and lets the nested provider adapter map a resource
 * back to its import task. Subclasses supply the task type, task creation, locator attachment and
 * id prefix.
 */
package de.ixveza.eclipse.launcher.oomph.setup.internal.builders;

import de.ixveza.eclipse.launcher.oomph.core.index.DescriptionAttribute;
import de.ixveza.eclipse.launcher.oomph.core.index.DescriptionCategory;
import de.ixveza.eclipse.launcher.oomph.core.index.DescriptionElement;
import de.ixveza.eclipse.launcher.oomph.core.index.ProfilesIndexFactory;
import de.ixveza.eclipse.launcher.oomph.setup.builders.core.AbstractResourceProviderAdapter;
import de.ixveza.eclipse.launcher.oomph.setup.builders.core.BasicSetupTaskBuilder;
import de.ixveza.eclipse.launcher.oomph.setup.builders.core.ResourceProviderAdapter;
import de.ixveza.eclipse.launcher.oomph.setup.builders.core.SetupTaskBuilder;
import de.ixveza.eclipse.launcher.oomph.setup.builders.core.SourceLocatorProvider;
import de.ixveza.eclipse.launcher.oomph.setup.builders.core.VersionControlAdapter;
import de.ixveza.eclipse.launcher.oomph.util.EclipseOptional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.oomph.resources.SourceLocator;
import org.eclipse.oomph.setup.SetupTask;
import org.eclipse.oomph.setup.SetupTaskContainer;

public abstract class AbstractProjectImportTaskBuilder<T extends SetupTask> extends BasicSetupTaskBuilder
{
  /**
   * Names a task of type T as provider of a resource when the task's ImportedProjectsAdapter lists
   * the resource's project.
   */
  private final class ImportedProjectProviderAdapter extends AbstractResourceProviderAdapter<IResource, T>
  {
    public Class<T> getProviderTaskType()
    {
      return getTaskType();
    }

    public Class<IResource> getProvidedResourceType()
    {
      return IResource.class;
    }

    @Override
    protected boolean isProviderTaskImpl(T task, IResource resource)
    {
      IProject project = resource.getProject();
      ImportedProjectsAdapter adapter = ImportedProjectsAdapter.get(task, project);
      if (adapter != null)
      {
        return true;
      }

      return false;
    }

    @Override
    protected boolean isSupportedResourceImpl(IResource resource)
    {
      // Only existing resources that belong to a project are supported; the workspace root has no
      // project.
      if (resource.exists() && resource.getProject() != null)
      {
        return true;
      }

      return false;
    }
  }

  public AbstractProjectImportTaskBuilder()
  {
    setLabel("Workspace Projects");
    setDescription("Configure projects to be imported into the workspace");
  }

  @Override
  protected void initResourceProviderAdapters(List<ResourceProviderAdapter> resourceProviderAdapters)
  {
    super.initResourceProviderAdapters(resourceProviderAdapters);

    // Added after the adapters registered by the superclass.
    resourceProviderAdapters.add(new ImportedProjectProviderAdapter());
  }

  @Override
  public void build(SetupTaskContainer container, List<SetupTaskBuilder> dependencies, IProgressMonitor monitor) throws Exception
  {
    // Dependencies that are not SourceLocatorProviders take no part in the build.
    List<SourceLocatorProvider> sourceLocatorProviders = new ArrayList<>();
    for (SetupTaskBuilder builder : dependencies)
    {
      if (builder instanceof SourceLocatorProvider)
      {
        sourceLocatorProviders.add((SourceLocatorProvider)builder);
      }
    }

    // The compound is removed again at the end if no import task was added to it.
    SetupTaskContainer target = getImportContainer(container);

    // Seeded with projects that earlier import tasks already import, so a rebuild does not import
    // a project twice.
    Set<IProject> projects = new HashSet<>();
    collectImportedProjects(container, projects);

    // The set grows while tasks are created, so the first task and provider reached in traversal
    // order wins each project.
    buildFromTasks(container, target, sourceLocatorProviders, projects);

    if (target.getSetupTasks().isEmpty())
    {
      container.getSetupTasks().remove(target);
    }
  }

  protected SetupTaskContainer getImportContainer(SetupTaskContainer container)
  {
    return getCompound(container, getLabel());
  }

  private void collectImportedProjects(SetupTaskContainer container, Set<IProject> projects)
  {
    EList<SetupTask> setupTasks = container.getSetupTasks();
    for (SetupTask setupTask : setupTasks)
    {
      ImportedProjectsAdapter importedProjectsAdapter = (ImportedProjectsAdapter)EcoreUtil.getAdapter(setupTask.eAdapters(), ImportedProjectsAdapter.class);
      if (importedProjectsAdapter != null)
      {
        projects.addAll(importedProjectsAdapter.getImportedProjects());
      }

      // Recurses into nested containers, including the import compound itself, so its tasks count
      // as claims too.
      if (setupTask instanceof SetupTaskContainer)
      {
        SetupTaskContainer nestedContainer = (SetupTaskContainer)setupTask;
        collectImportedProjects(nestedContainer, projects);
      }
    }
  }

  private void buildFromTasks(SetupTaskContainer container, SetupTaskContainer target, List<SourceLocatorProvider> sourceLocatorProviders,
      Set<IProject> projects)
  {
    EList<SetupTask> setupTasks = container.getSetupTasks();
    for (SetupTask setupTask : setupTasks)
    {
      // Containers are only traversed; just leaf tasks are offered to the providers.
      if (setupTask instanceof SetupTaskContainer)
      {
        SetupTaskContainer nestedContainer = (SetupTaskContainer)setupTask;
        buildFromTasks(nestedContainer, target, sourceLocatorProviders, projects);
      }
      else
      {
        for (SourceLocatorProvider sourceLocatorProvider : sourceLocatorProviders)
        {
          List<IProject> locatorProjects = getNewLocatorProjects(setupTask, sourceLocatorProvider, projects);
          if (locatorProjects.isEmpty())
          {
            continue;
          }

          // Projects are marked claimed before the task is created, so they stay claimed even when
          // the provider returns no source locators and no task is made.
          projects.addAll(locatorProjects);
          createImportTaskForSourceLocator(setupTask, sourceLocatorProvider, target, locatorProjects);
        }
      }
    }
  }

  private T createImportTaskForSourceLocator(final SetupTask setupTask, SourceLocatorProvider sourceLocatorProvider, SetupTaskContainer target,
      final List<IProject> locatorProjects)
  {
    // Returns null when the provider yields no locators; the caller ignores the result.
    List<SourceLocator> providerSourceLocators = sourceLocatorProvider.createSourceLocators(setupTask, locatorProjects);
    if (!providerSourceLocators.isEmpty())
    {
      final T importTask = createImportTask(setupTask);
      setIdFromProvider(importTask, setupTask, sourceLocatorProvider);

      // Makes the import run after the task that provides the projects.
      importTask.getPredecessors().add(setupTask);
      target.getSetupTasks().add(importTask);

      for (SourceLocator sourceLocator : providerSourceLocators)
      {
        addSourceLocator(importTask, sourceLocator);
      }

      ImportedProjectsAdapter importedProjectsAdapter = new ImportedProjectsAdapter();
      importedProjectsAdapter.getImportedProjects().addAll(locatorProjects);
      importTask.eAdapters().add(importedProjectsAdapter);

      initTask(importTask);
      // Adds the project names to the task's description once the task has been initialised.
      appendProfileDescription(importTask, locatorProjects);

      return importTask;
    }

    return null;
  }

  private List<IProject> getNewLocatorProjects(SetupTask setupTask, SourceLocatorProvider sourceLocatorProvider, Set<IProject> projects)
  {
    // A null answer is treated like an empty one.
    List<IProject> locatorProjects = sourceLocatorProvider.getProjects(setupTask);
    if (locatorProjects == null)
    {
      return Collections.emptyList();
    }

    if (!locatorProjects.isEmpty())
    {
      // Drops already claimed projects from the provider's list in place, then applies the
      // subclass filter.
      locatorProjects.removeAll(projects);
      filter(sourceLocatorProvider, locatorProjects);
    }

    return locatorProjects;
  }

  private void appendProfileDescription(final T importTask, final List<IProject> locatorProjects)
  {
    EclipseOptional.run(new EclipseOptional()
    {
      @Override
      protected void safeRun() throws Exception
      {
        // Fills the "projects" category with one element per imported project, each holding a
        // single "name" attribute set to the project name.
        DescriptionCategory category = getDescriptionCategory(importTask, "projects", "Projects");
        for (IProject importedProject : locatorProjects)
        {
          DescriptionElement descriptionElement = ProfilesIndexFactory.eINSTANCE.createDescriptionElement();

          DescriptionAttribute projectNameAttribute = ProfilesIndexFactory.eINSTANCE.createDescriptionAttribute();
          projectNameAttribute.setKey("name");
          projectNameAttribute.setValue(importedProject.getName());
          descriptionElement.getAttributes().add(projectNameAttribute);

          category.getDescriptionElements().add(descriptionElement);
        }
      }
    });
  }

  /**
   * Removes every project acceptProject rejects; with the default acceptProject nothing is
   * removed.
   */
  protected void filter(SourceLocatorProvider sourceLocatorProvider, List<IProject> projects)
  {
    for (Iterator<IProject> it = projects.iterator(); it.hasNext();)
    {
      IProject project = it.next();
      if (!acceptProject(sourceLocatorProvider, project))
      {
        it.remove();
      }
    }
  }

  protected abstract void addSourceLocator(T importTask, SourceLocator sourceLocator);

  protected abstract T createImportTask(SetupTask provider);

  protected abstract Class<T> getTaskType();

  protected boolean acceptProject(SourceLocatorProvider sourceLocatorProvider, IProject project)
  {
    return true;
  }

  /**
   * Use the task from the source locator provider to infer the id of the import task
   */
  private void setIdFromProvider(SetupTask importTask, SetupTask providerTask, SourceLocatorProvider provider)
  {
    // With prefix "import.eclipse" and provider part "repo" the id becomes "import.eclipse.repo";
    // a null or empty part leaves just "import.eclipse".
    String providerTaskId = provider.getTaskIdPart(providerTask);
    String id = taskIdPrefix();
    if (providerTaskId != null && !providerTaskId.isEmpty())
    {
      id += "." + providerTaskId;
    }
    importTask.setID(id);
  }

  protected String generateTaskId(SetupTask task)
  {
    throw new UnsupportedOperationException();
  }

  protected abstract String taskIdPrefix();

  /**
   * False when the provider is not a VersionControlAdapter, or when the check throws a
   * CoreException, which is logged.
   */
  protected boolean isVersioned(SourceLocatorProvider sourceLocatorProvider, IResource projectFile)
  {
    if (sourceLocatorProvider instanceof VersionControlAdapter)
    {
      VersionControlAdapter versionControlAdapter = (VersionControlAdapter)sourceLocatorProvider;
      try
      {
        return versionControlAdapter.isVersioned(projectFile);
      }
      catch (CoreException ex)
      {
        SetupBuildersPlugin.INSTANCE.log(ex);
        return false;
      }
    }

    return false;
  }

  @Override
  protected boolean isDependency(SetupTaskBuilder builder)
  {
    return builder instanceof SourceLocatorProvider;
  }

  /**
   * Records the projects one import task imports. isAdapterForType matches both this class and any
   * listed IProject, so EcoreUtil.getAdapter can find the adapter by either key.
   */
  public static class ImportedProjectsAdapter extends AdapterImpl
  {
    /**
     * Returned directly by getImportedProjects; callers fill it through that list.
     */
    private final List<IProject> importedProjects = new ArrayList<>();

    public boolean isAdapterForType(Object type)
    {
      if (type == ImportedProjectsAdapter.class || isImportedProject(type))
      {
        return true;
      }

      return false;
    }

    private boolean isImportedProject(Object type)
    {
      if (type instanceof IProject)
      {
        if (importedProjects.contains(type))
        {
          return true;
        }
      }

      return false;
    }

    public List<IProject> getImportedProjects()
    {
      return importedProjects;
    }

    public static ImportedProjectsAdapter get(EObject object)
    {
      Adapter adapter = EcoreUtil.getAdapter(object.eAdapters(), ImportedProjectsAdapter.class);
      return adapter instanceof ImportedProjectsAdapter ? (ImportedProjectsAdapter)adapter : null;
    }

    public static ImportedProjectsAdapter get(EObject object, IProject project)
    {
      ImportedProjectsAdapter adapter = get(object);
      // Returns the task's adapter only when it lists the given project, otherwise null.
      return adapter != null && adapter.isAdapterForType(project) ? adapter : null;
    }
  }
}
