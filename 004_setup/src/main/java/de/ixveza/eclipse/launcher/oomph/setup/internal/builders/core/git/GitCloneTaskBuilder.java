/*
 * Exports the Git repositories known to EGit and to workspace projects as clone setup tasks, and
 * answers version-control questions about workspace resources. build collects the repositories,
 * turns each into a task through addTaskForRepository, and closes every opened repository. Each
 * task remembers the local clones it came from through LocalRepositoryAdapter instances attached
 * to its adapter list. getCheckoutTask, getProjects and createSourceLocators later read those
 * adapters to map tasks back to resources, projects and work trees. isVersioned answers separately
 * by walking HEAD and the index of the resource's repository.
 */
package de.ixveza.eclipse.launcher.oomph.setup.internal.builders.core.git;

import de.ixveza.eclipse.launcher.oomph.core.index.DescriptionAttribute;
import de.ixveza.eclipse.launcher.oomph.core.index.DescriptionCategory;
import de.ixveza.eclipse.launcher.oomph.core.index.DescriptionElement;
import de.ixveza.eclipse.launcher.oomph.core.index.ProfilesIndexFactory;
import de.ixveza.eclipse.launcher.oomph.setup.builders.core.BasicSetupTaskBuilder;
import de.ixveza.eclipse.launcher.oomph.setup.builders.core.ResourceProviderAdapter;
import de.ixveza.eclipse.launcher.oomph.setup.builders.core.SetupTaskBuilder;
import de.ixveza.eclipse.launcher.oomph.setup.builders.core.SourceLocatorProvider;
import de.ixveza.eclipse.launcher.oomph.setup.builders.core.VersionControlAdapter;
import de.ixveza.eclipse.launcher.oomph.setup.internal.builders.core.SetupBuildersCorePlugin;
import de.ixveza.eclipse.launcher.oomph.util.ActivationUtil;
import de.ixveza.eclipse.launcher.oomph.util.EclipseOptional;
import de.ixveza.eclipse.launcher.oomph.util.URIishUtil;
import de.ixveza.eclipse.launcher.utils.CloseableWrapper;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.egit.core.Activator;
import org.eclipse.egit.core.RepositoryUtil;
import org.eclipse.egit.core.project.GitProjectData;
import org.eclipse.egit.core.project.RepositoryMapping;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.dircache.DirCacheIterator;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.EmptyTreeIterator;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.PathFilterGroup;
import org.eclipse.oomph.resources.SourceLocator;
import org.eclipse.oomph.setup.CompoundTask;
import org.eclipse.oomph.setup.SetupTask;
import org.eclipse.oomph.setup.SetupTaskContainer;
import org.eclipse.oomph.util.StringUtil;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class GitCloneTaskBuilder extends BasicSetupTaskBuilder implements SourceLocatorProvider, VersionControlAdapter
{
  /**
   * Provider id passed to URIishUtil so URI cleanup follows Git rules; getProviderId also reports
   * it.
   */
  public static final String GIT_PROVIDER_ID = "org.eclipse.egit.core.GitProvider";

  /**
   * Shared prefix of every ID built by calculateId; getTaskIdPart strips it again.
   */
  private static final String ID_PREFIX = "git.clone.";

  public static class Factory extends BasicFactory
  {
    /**
     * Evaluated once when the class loads: JGit must resolve as the org.eclipse.jgit.api package
     * or the org.eclipse.jgit bundle, and EGit core must resolve as well.
     */
    private static final boolean GIT_AVAILABLE = ActivationUtil.packageOrBundleResolved("org.eclipse.jgit.api", "org.eclipse.jgit") && ActivationUtil.packageOrBundleResolved("org.eclipse.egit.core");

    @Override
    public boolean isEnabled()
    {
      return GIT_AVAILABLE;
    }

    @Override
    public void collectBuilders(List<SetupTaskBuilder> builders)
    {
      // Without JGit and EGit, no builder is contributed, so none of the Git-typed code below
      // runs.
      if (!isEnabled())
      {
        return;
      }

      builders.add(new GitCloneTaskBuilder());
    }
  }

  /**
   * Lets the shared provider lookup recognise clone tasks, either as any task carrying a local
   * repository, or as the task whose recorded clone is the repository holding a given resource.
   */
  private static final class GitCheckoutProviderAdapter extends ProviderAdapter<SetupTask>
  {
    private GitCheckoutProviderAdapter(VersionControlAdapter versionControlAdapter)
    {
      super(versionControlAdapter);
    }

    @Override
    public Class<SetupTask> getProviderTaskType()
    {
      return SetupTask.class;
    }

    @Override
    protected boolean isProviderTaskImpl(SetupTask task)
    {
      return LocalRepositoryAdapter.exists(task);
    }

    @Override
    protected boolean isProviderTaskImpl(SetupTask task, IResource resource)
    {
      // A resource outside any EGit-mapped repository can never be provided by a clone task.
      RepositoryMapping mapping = RepositoryMapping.getMapping(resource);
      if (mapping == null)
      {
        return false;
      }

      Repository repository = mapping.getRepository();
      // Matching goes by git directory and work tree paths, so a task counts only if it was
      // recorded for this exact clone.
      LocalRepositoryAdapter localRepositoryAdapter = LocalRepositoryAdapter.get(task, repository);
      if (localRepositoryAdapter != null)
      {
        return true;
      }

      return false;
    }
  }

  /**
   * Records, on an exported task, the absolute paths of one local clone; a task may carry several
   * when different clones produce the same task ID.
   */
  private static class LocalRepositoryAdapter extends AdapterImpl
  {
    /**
     * Absolute work tree path, or null for a bare repository.
     */
    private String localWorkTree;

    private String localGitDir;

    @Override
    public boolean isAdapterForType(Object type)
    {
      // Passing a Repository as the type asks whether this adapter records that clone, which lets
      // the lookups in get(task, repository) filter with the EMF adapter API.
      if (type instanceof Repository)
      {
        Repository repository = (Repository)type;
        return isAdapterForRepository(repository);
      }

      if (LocalRepositoryAdapter.class == type)
      {
        return true;
      }

      return false;
    }

    public boolean isAdapterForRepository(Repository repository)
    {
      // The git directory must match exactly; an adapter never set up with a git directory matches
      // nothing.
      if (localGitDir == null || !localGitDir.equals(repository.getDirectory().getAbsolutePath()))
      {
        return false;
      }

      String repoWorkTree = repository.isBare() ? null : repository.getWorkTree().getAbsolutePath();
      // The reference test lets two nulls (bare on both sides) pass before equals; otherwise both
      // work trees must be equal strings.
      if (localWorkTree != repoWorkTree && (localWorkTree == null || !localWorkTree.equals(repoWorkTree)))
      {
        return false;
      }

      return true;
    }

    public String getLocalWorkTree()
    {
      return localWorkTree;
    }

    public void setLocalWorkTree(String localRepositoryPath)
    {
      localWorkTree = localRepositoryPath;
    }

    public void setLocalGitDir(String localGitDir)
    {
      this.localGitDir = localGitDir;
    }

    public static void add(SetupTask task, Repository repository)
    {
      // Re-adding the same clone is a no-op, so one adapter exists per distinct repository on a
      // task.
      LocalRepositoryAdapter existing = get(task, repository);
      if (existing != null)
      {
        return;
      }

      LocalRepositoryAdapter localRepositoryAdapter = new LocalRepositoryAdapter();
      localRepositoryAdapter.setLocalWorkTree(repository.isBare() ? null : repository.getWorkTree().getAbsolutePath());
      localRepositoryAdapter.setLocalGitDir(repository.getDirectory().getAbsolutePath());
      task.eAdapters().add(localRepositoryAdapter);
    }

    public static boolean exists(SetupTask setupTask)
    {
      // Relies on isAdapterForType returning true for the class itself, so any attached instance
      // counts.
      if (EcoreUtil.getExistingAdapter(setupTask, LocalRepositoryAdapter.class) != null)
      {
        return true;
      }

      return false;
    }

    /**
     * Collects every attached instance in adapter-list order, one per clone recorded by add.
     */
    public static List<LocalRepositoryAdapter> getAll(SetupTask setupTask)
    {
      List<LocalRepositoryAdapter> result = new ArrayList<>();
      for (Adapter adapter : setupTask.eAdapters())
      {
        if (adapter.isAdapterForType(LocalRepositoryAdapter.class))
        {
          if (adapter instanceof LocalRepositoryAdapter)
          {
            LocalRepositoryAdapter localRepositoryAdapter = (LocalRepositoryAdapter)adapter;
            result.add(localRepositoryAdapter);
          }
        }
      }

      return result;
    }

    /**
     * Returns only the first attached instance; with several clones on a task, later ones are
     * ignored here.
     */
    public static LocalRepositoryAdapter get(SetupTask setupTask)
    {
      return (LocalRepositoryAdapter)EcoreUtil.getExistingAdapter(setupTask, LocalRepositoryAdapter.class);
    }

    public static LocalRepositoryAdapter get(SetupTask setupTask, Repository repository)
    {
      for (Adapter adapter : setupTask.eAdapters())
      {
        if (adapter.isAdapterForType(LocalRepositoryAdapter.class))
        {
          if (adapter.isAdapterForType(repository))
          {
            if (adapter instanceof LocalRepositoryAdapter)
            {
              return (LocalRepositoryAdapter)adapter;
            }
          }
        }
      }

      return null;
    }
  }

  /**
   * Creates the clone tasks in addTaskForRepository.
   */
  private GitModelFactory factory = GitModelFactory.newInstance();

  /**
   * Holds this builder as its VersionControlAdapter; getCheckoutTask uses it to find the task
   * providing a resource.
   */
  private ResourceProviderAdapter checkoutTaskProviderAdapter = new GitCheckoutProviderAdapter(this);

  public GitCloneTaskBuilder()
  {
    // The label also names the compound task that collects every created clone task.
    setLabel("Git clones");

    setDescription("Creates tasks for the " + StringUtil.uncap(getLabel()) + ".");
  }

  public SetupTask getCheckoutTask(SetupTaskContainer container, IResource resource)
  {
    return getProvidingTask(container, checkoutTaskProviderAdapter, resource);
  }

  /**
   * Per-repository failures do not stop the loop: they are gathered in status, and each repository
   * is closed in the finally block whether or not its task was added.
   */
  public void build(SetupTaskContainer container, List<SetupTaskBuilder> dependencies, IProgressMonitor monitor) throws Exception
  {
    // Fallback status plugin id, replaced by the bundle's symbolic name when this class runs
    // inside OSGi.
    String pluginId = "org.eclipse.oomph.setup.git";
    Bundle bundle = FrameworkUtil.getBundle(getClass());
    if (bundle != null)
    {
      pluginId = bundle.getSymbolicName();
    }

    MultiStatus status = new MultiStatus(pluginId, 0, "Multiple errors exporting Git tasks", null);
    List<Repository> repositories = collectConfiguredRepositories(status);
    monitor.beginTask("", repositories.size());

    Map<String, SetupTask> gitTasks = new HashMap<>();
    for (Repository repository : repositories)
    {
      try
      {
        addTaskForRepository(container, repository, gitTasks);
      }
      catch (Exception ex)
      {
        status.add(new Status(IStatus.ERROR, pluginId, ex.toString(), ex));
      }
      finally
      {
        monitor.worked(1);

        try
        {
          repository.close();
        }
        catch (RuntimeException ex)
        {
          status.add(new Status(IStatus.ERROR, pluginId, ex.toString(), ex));
        }
      }
    }

    // A single error is rethrown as its original exception; several are thrown together as one
    // CoreException carrying the MultiStatus.
    if (status.getChildren().length > 0)
    {
      if (status.getChildren().length == 1)
      {
        throw (Exception)status.getChildren()[0].getException();
      }

      throw new CoreException(status);
    }

    monitor.done();
  }

  private List<Repository> collectConfiguredRepositories(MultiStatus status)
  {
    // Starts from the repositories registered with EGit and adds those used by workspace projects
    // that EGit does not list.
    RepositoryUtil repositoryUtil = Activator.getDefault().getRepositoryUtil();
    List<String> configuredRepositories = repositoryUtil.getConfiguredRepositories();

    Set<String> usedRepositories = findUsedRepositories();
    // Comparison is by path string, so a used repository is added only if its path differs from
    // every configured entry.
    usedRepositories.removeAll(configuredRepositories);

    if (!usedRepositories.isEmpty())
    {
      configuredRepositories.addAll(usedRepositories);
      // Sorting happens only when extra paths were merged in; otherwise EGit's order is kept.
      Collections.sort(configuredRepositories);
    }

    List<Repository> repositories = new ArrayList<Repository>();
    for (String path : configuredRepositories)
    {
      // The repository stays open here: build closes it once its task is added.
      try (CloseableWrapper<Git> git = CloseableWrapper.noop(Git.open(new File(path))))
      {
        Repository repository = git.getValue().getRepository();
        repositories.add(repository);
      }
      catch (Exception ex)
      {
        // A path that cannot be opened is reported and skipped, so the result may be shorter than
        // the path list.
        status.add(new Status(IStatus.ERROR, status.getPlugin(), ex.toString(), ex));
      }
    }

    return repositories;
  }

  private Set<String> findUsedRepositories()
  {
    Set<String> usedRepositories = new HashSet<>();
    // Every workspace project shared with Git contributes its repository's git directory path; the
    // set drops duplicates from projects in the same repository.
    for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects())
    {
      GitProjectData gitProjectData = GitProjectData.get(project);
      if (gitProjectData != null)
      {
        RepositoryMapping repositoryMapping = gitProjectData.getRepositoryMapping(project);
        Repository repository = repositoryMapping.getRepository();
        File directory = repository.getDirectory();
        if (directory != null)
        {
          String path = directory.getAbsolutePath();
          usedRepositories.add(path);
        }
      }
    }

    return usedRepositories;
  }

  private void addTaskForRepository(SetupTaskContainer container, Repository repository, Map<String, SetupTask> gitTasks) throws Exception
  {
    try (GitRemoteAnalyzer gitRemoteAnalyzer = new GitRemoteAnalyzer(repository))
    {
      // Repositories without a usable remote branch, remote or fetch URI produce no task and are
      // silently skipped.
      BranchInfo remoteBranch = gitRemoteAnalyzer.getBestRemoteBranch();
      if (remoteBranch == null || remoteBranch.getRemote() == null)
      {
        return;
      }

      RemoteInfo remote = remoteBranch.getRemote();
      String remoteURI = gitRemoteAnalyzer.getRemoteURI(remote);
      if (StringUtil.isEmpty(remoteURI))
      {
        return;
      }

      // An empty push URI is turned into null so that only a real value reaches the task.
      String pushURI = gitRemoteAnalyzer.getRemotePushURI(remote);
      if (StringUtil.isEmpty(pushURI))
      {
        pushURI = null;
      }

      remoteURI = fixURIish(remoteURI);
      pushURI = fixURIish(pushURI);
      // After normalisation, a push URI equal to the fetch URI is dropped, so the task carries a
      // push URI only when pushing goes elsewhere.
      if (pushURI != null && pushURI.equals(remoteURI))
      {
        pushURI = null;
      }

      String remoteName = remote.getName();
      String remoteBranchName = remoteBranch.getBaseName();

      File workTree = repository.isBare() ? null : repository.getWorkTree();
      // The work tree name is passed as a fallback location, though remoteURI is non-empty at this
      // point and so calculateId uses it.
      String id = calculateId(remoteBranchName, workTree == null ? null : workTree.getName(), remoteURI);
      // Clones of the same remote URI and branch get the same ID, so they share one task and only
      // gain another LocalRepositoryAdapter.
      SetupTask task = gitTasks.get(id);
      if (task == null)
      {
        task = factory.createTask(id, remoteName, remoteBranchName, remoteURI, pushURI);
        task.setDescription(MessageFormat.format("Clone branch ''{0}'' from ''{1}'' as remote ''{2}''", remoteBranchName, remoteURI, remoteName));
        initTask(task);
        gitTasks.put(id, task);
        CompoundTask compound = getCompound(container, getLabel());
        compound.getSetupTasks().add(task);

        createDescriptionElement(task, remoteName, remoteURI, remoteBranchName);
      }

      // Runs for new and reused tasks alike, linking this clone to the task.
      LocalRepositoryAdapter.add(task, repository);
    }
  }

  private void createDescriptionElement(final SetupTask task, final String remoteName, final String remoteURI, final String remoteBranch)
  {
    // The description element is built through EclipseOptional.run, which invokes safeRun to do
    // the work.
    EclipseOptional.run(new EclipseOptional()
    {
      @Override
      protected void safeRun() throws Exception
      {
        safeCreateDescriptionElement(task, remoteName, remoteURI, remoteBranch);
      }
    });
  }

  private void safeCreateDescriptionElement(SetupTask task, String remoteName, String remoteURI, String remoteBranch)
  {
    // Adds one element to the task's repositories category with four key/value attributes: scmType
    // fixed to Git, plus the remote name, remote URI and remote branch.
    DescriptionCategory descriptionCategory = getDescriptionCategory(task, "repositories", "Repositories");

    DescriptionElement descriptionElement = ProfilesIndexFactory.eINSTANCE.createDescriptionElement();

    DescriptionAttribute scmTypeAttribute = ProfilesIndexFactory.eINSTANCE.createDescriptionAttribute();
    scmTypeAttribute.setKey("scmType");
    scmTypeAttribute.setValue("Git");
    descriptionElement.getAttributes().add(scmTypeAttribute);

    DescriptionAttribute remoteNameAttribute = ProfilesIndexFactory.eINSTANCE.createDescriptionAttribute();
    remoteNameAttribute.setKey("remoteName");
    remoteNameAttribute.setValue(remoteName);
    descriptionElement.getAttributes().add(remoteNameAttribute);

    DescriptionAttribute remoteURIAttribute = ProfilesIndexFactory.eINSTANCE.createDescriptionAttribute();
    remoteURIAttribute.setKey("remoteURI");
    remoteURIAttribute.setValue(remoteURI);
    descriptionElement.getAttributes().add(remoteURIAttribute);

    DescriptionAttribute remoteBranchAttribute = ProfilesIndexFactory.eINSTANCE.createDescriptionAttribute();
    remoteBranchAttribute.setKey("remoteBranch");
    remoteBranchAttribute.setValue(remoteBranch);
    descriptionElement.getAttributes().add(remoteBranchAttribute);

    descriptionCategory.getDescriptionElements().add(descriptionElement);
  }

  @Override
  protected String generateTaskId(SetupTask task)
  {
    // Clone task IDs are fixed by calculateId when the task is created, so this generic hook is
    // not supported.
    throw new UnsupportedOperationException();
  }

  /**
   * Builds a readable part from the location's last segment and the branch, plus a hash of both,
   * so same-named repositories from different URIs get different IDs.
   */
  private String calculateId(String branch, String workTree, String remoteURI)
  {
    String location = remoteURI == null ? workTree : remoteURI;
    String id = IdHelper.lastSegment(location);
    // For example, a last segment "demo.git" becomes "demo", and branch "main" then gives
    // "demo_main" before unsafe characters are replaced.
    if (id.endsWith(".git"))
    {
      id = id.substring(0, id.length() - 4);
    }

    if (branch != null)
    {
      id += "_" + branch;
    }

    id = IdHelper.replaceUnsafeIdChars(id);

    // The hash covers the full location and branch, with placeholder text for missing ones; a
    // negative hashCode still yields a hex string, via two's complement.
    String qualifier = (location == null ? "<?local repository?>" : location) + "#" + (branch == null ? "<?no branch?>" : branch);
    String hash = Integer.toHexString(qualifier.hashCode());
    return ID_PREFIX + id + "." + hash;
  }

  /**
   * Returns the ID without the prefix, unchanged when it lacks the prefix, and null when the task
   * has no ID.
   */
  public String getTaskIdPart(SetupTask setupTask)
  {
    String id = setupTask.getID();
    if (id != null && id.startsWith(ID_PREFIX))
    {
      id = id.substring(ID_PREFIX.length());
    }

    return id;
  }

  public static String removeUserData(String uriIsh)
  {
    return URIishUtil.removeCredentials(GIT_PROVIDER_ID, uriIsh);
  }

  public static String fixURIish(String uriIsh)
  {
    return URIishUtil.fixURIish(GIT_PROVIDER_ID, uriIsh);
  }

  /**
   * True only when the resource lies in an EGit-mapped repository and its repository-relative path
   * is in HEAD or in the index.
   */
  public boolean isVersioned(IResource resource) throws CoreException
  {
    RepositoryMapping mapping = RepositoryMapping.getMapping(resource);
    if (mapping == null)
    {
      return false;
    }

    Repository repository = mapping.getRepository();
    String repoRelativePath = mapping.getRepoRelativePath(resource);
    return isTracked(repository, repoRelativePath);
  }

  private static boolean isTracked(org.eclipse.jgit.lib.Repository repository, String repoRelativePath) throws CoreException
  {
    try (CloseableWrapper<TreeWalk> treeWalkCloseable = wrap(new TreeWalk(repository)))
    {
      try (CloseableWrapper<RevWalk> revWalkCloseable = wrap(new RevWalk(repository)))
      {
        TreeWalk treeWalk = treeWalkCloseable.getValue();
        RevWalk revWalk = revWalkCloseable.getValue();

        // Recursive walking lets a filter path deep in the tree, or below a folder, be reached
        // instead of stopping at top-level entries.
        treeWalk.setRecursive(true);

        ObjectId objectId = repository.resolve(Constants.HEAD);
        if (objectId != null)
        {
          RevTree tree = revWalk.parseTree(objectId);
          treeWalk.addTree(tree);
        }
        else
        {
          // Repo's HEAD does not exist, might happen for new repos
          treeWalk.addTree(new EmptyTreeIterator());
        }

        // The index is walked as a second tree, so staged but uncommitted files count as tracked
        // too.
        DirCacheIterator tree = new DirCacheIterator(repository.readDirCache());
        treeWalk.addTree(tree);

        // Set the filter to a single path -> stop when found a match
        treeWalk.setFilter(PathFilterGroup.createFromStrings(Collections.singleton(repoRelativePath)));
        // The first entry that passes the filter is enough: next() returns true if the path, or an
        // entry below it, exists in either tree.
        boolean tracked = treeWalk.next();
        return tracked;
      }
    }
    catch (Exception ex)
    {
      // Any JGit or I/O failure is reported as a CoreException naming the path being checked.
      throw new CoreException(
          new Status(IStatus.ERROR, SetupBuildersCorePlugin.INSTANCE.getSymbolicName(), NLS.bind("Could not check git tracking status of {0}", repoRelativePath), ex));
    }
  }

  /**
   * Gathers workspace projects located inside each recorded work tree of the task, for all
   * attached clones.
   */
  public List<IProject> getProjects(SetupTask setupTask)
  {
    List<IProject> projects = new ArrayList<IProject>();
    List<LocalRepositoryAdapter> localRepositoryAdapters = LocalRepositoryAdapter.getAll(setupTask);
    for (LocalRepositoryAdapter localRepositoryAdapter : localRepositoryAdapters)
    {
      getProjects(localRepositoryAdapter, projects);
    }

    return projects;
  }

  private void getProjects(LocalRepositoryAdapter localRepositoryAdapter, List<IProject> projects)
  {
    String workTreeLocation = localRepositoryAdapter.getLocalWorkTree();
    File workTreeDir = new File(workTreeLocation);
    // Work trees that no longer exist as directories contribute no projects.
    if (!workTreeDir.isDirectory())
    {
      return;
    }

    for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects())
    {
      // Compares path segments rather than strings, so /a/b contains /a/b/c but not /a/bc.
      if (contains(new Path(workTreeLocation), project.getLocation()))
      {
        projects.add(project);
      }
    }
  }

  /**
   * Segment-wise prefix test: contained must have at least as many segments, and each of
   * container's segments must match in order.
   */
  private static boolean contains(IPath container, IPath contained)
  {
    String[] containerSegments = container.segments();
    String[] containedSegments = contained.segments();
    if (containedSegments.length < containerSegments.length)
    {
      return false;
    }

    for (int i = 0; i < containerSegments.length; i++)
    {
      if (!containerSegments[i].equals(containedSegments[i]))
      {
        return false;
      }
    }

    return true;
  }

  public List<SourceLocator> createSourceLocators(SetupTask gitTask, List<IProject> projects)
  {
    // The locator's root is the variable named after the task ID plus ".location", and the work
    // tree is that of the first recorded clone.
    SourceLocator sourceLocator = SourceLocatorProvider.Helper.createSourceLocator("${" + gitTask.getID() + ".location}", getLocalWorkTree(gitTask), projects);
    return Collections.singletonList(sourceLocator);
  }

  private File getLocalWorkTree(SetupTask gitTask)
  {
    LocalRepositoryAdapter localRepositoryAdapter = LocalRepositoryAdapter.get(gitTask);
    // Null when the task has no recorded clone or the clone is bare.
    return localRepositoryAdapter == null || localRepositoryAdapter.getLocalWorkTree() == null ? null : new File(localRepositoryAdapter.getLocalWorkTree());
  }

  public String getProviderId()
  {
    return GIT_PROVIDER_ID;
  }

  public boolean isSupportedProviderType(String providerId)
  {
    return VersionControlAdapter.Helper.isSupportedProviderType(this, providerId);
  }

  /**
   * Wraps closeable values so they are closed, and other values in a wrapper whose close does nothing.
   */
  @SuppressWarnings("unchecked")
  protected static <T> CloseableWrapper<T> wrap(T value)
  {
    // Used by isTracked so the TreeWalk and RevWalk are released when the try blocks exit, even on
    // exceptions.
    return value instanceof AutoCloseable ? (CloseableWrapper<T>)CloseableWrapper.wrap((AutoCloseable)value) : CloseableWrapper.noop(value);
  }
}
