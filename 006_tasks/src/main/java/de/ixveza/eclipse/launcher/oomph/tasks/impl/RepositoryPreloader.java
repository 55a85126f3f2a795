/*
 * Loads a list of p2 repositories in parallel through Oomph's WorkerPool and collects the results.
 * run() turns each Repository into a metadata entry, an artifact entry or both, depending on its
 * type, and passes them to perform. Each worker loads its entry and may schedule further entries
 * for composite children and references, and schedule records every entry the pool accepts in
 * preloadEntries. Failures become warnings in resultStatus, and their input repositories go into
 * failed, which run then removes from the caller's list. Call begin to load, read
 * getLoadedRepositories or getResultStatus, then close to drop transient repositories.
 */
package de.ixveza.eclipse.launcher.oomph.tasks.impl;

import de.ixveza.eclipse.launcher.oomph.tasks.util.RepositoryManager;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.repository.IRepository;
import org.eclipse.oomph.p2.Repository;
import org.eclipse.oomph.p2.RepositoryType;
import org.eclipse.oomph.p2.core.Agent;
import org.eclipse.oomph.p2.internal.core.P2CorePlugin;
import org.eclipse.oomph.util.WorkerPool;
import org.eclipse.osgi.util.NLS;

class RepositoryPreloader extends WorkerPool<RepositoryPreloader, RepositoryPreloaderEntry, RepositoryPreloaderWorker> implements AutoCloseable
{

  /**
   * Read by workers: a location the manager already knows is refreshed when this is true and only
   * loaded when it is false.
   */
  boolean refresh;

  MultiStatus resultStatus;

  /**
   * Written by worker threads only inside the resultStatus lock in addPreloadingError.
   */
  Queue<Repository> failed;
  RepositoryManager.Metadata metadataManager;
  
  RepositoryManager.Artifact artifactManager;
  private List<Repository> repositories;
  private Set<RepositoryPreloaderEntry> preloadEntries;

  RepositoryPreloader(Agent agent, boolean refresh, List<Repository> repositories)
  {

    // The list is kept by reference, and run removes failed repositories from it in place.
    this.repositories = repositories;
    this.refresh = refresh;
    metadataManager = new RepositoryManager.Metadata(agent.getMetadataRepositoryManager());
    artifactManager = new RepositoryManager.Artifact(agent.getArtifactRepositoryManager());

    String bundleName = P2CorePlugin.INSTANCE.getSymbolicName();
    resultStatus = new MultiStatus(bundleName, 0, "Error loading repositories", null);
    failed = new LinkedList<>();
    preloadEntries = new HashSet<>();
  }

  public List<IRepository<?>> getLoadedRepositories()
  {
    // Entries whose load failed have no loaded repository and are skipped, so the result can be
    // shorter than the entry count.
    List<IRepository<?>> loadedRepositories = new ArrayList<>(preloadEntries.size());
    for (RepositoryPreloaderEntry preloadEntry : preloadEntries)
    {
      IRepository<?> loadedRepository = preloadEntry.getLoadedRepository();
      if (loadedRepository != null)
      {
        loadedRepositories.add(loadedRepository);
      }
    }
    return loadedRepositories;
  }

  public void removeTransientRepositores()
  {
    for (RepositoryPreloaderEntry preloadEntry : preloadEntries)
    {
      // Only entries that a worker marked transient are removed, meaning the manager did not know
      // them before and they did not come from the input list; removal goes to the metadata or
      // artifact manager according to the entry's flag.
      if (preloadEntry.isTransientRepository())
      {
        if (preloadEntry.meta)
        {
          metadataManager.removeRepository(preloadEntry.location);
        }
        else
        {
          artifactManager.removeRepository(preloadEntry.location);
        }
      }
    }
  }

  @Override
  protected boolean isCompleted(RepositoryPreloaderEntry key)
  {
    // An entry counts as completed once it has a loaded repository or has already been accepted by
    // schedule.
    if (key.getLoadedRepository() != null || preloadEntries.contains(key))
    {
      return true;
    }

    return false;
  }

  public void begin(IProgressMonitor monitor) throws InterruptedException
  {
    try
    {
      // Total work is one unit per input repository plus one, and that extra unit is reported at
      // once.
      monitor.beginTask("Loading Repositories", repositories.size() + 1);
      monitor.worked(1);
      super.begin("", monitor);
    }
    catch (RuntimeException ex)
    {
      // If the RuntimeException carries an InterruptedException as its cause, that cause is
      // rethrown so callers get the checked exception; any other runtime error propagates
      // unchanged.
      Throwable cause = ex.getCause();
      if (cause instanceof InterruptedException)
      {
        throw (InterruptedException)cause;
      }

      throw ex;
    }
    finally
    {
      // Runs on every path, including interruption and errors.
      monitor.done();
    }
  }

  @Override
  protected synchronized boolean schedule(RepositoryPreloaderEntry key, boolean secondary)
  {
    // Synchronized because workers schedule child and referenced entries from their own threads;
    // only keys the pool accepts are recorded.
    if (super.schedule(key, secondary))
    {
      preloadEntries.add(key);
      return true;
    }

    return false;
  }

  public MultiStatus getResultStatus()
  {
    return resultStatus;
  }

  @Override
  protected void run(String taskName, IProgressMonitor monitor)
  {
    // Insertion order keeps the entries in the order of the input list when they are handed to
    // perform.
    Set<RepositoryPreloaderEntry> entries = new LinkedHashSet<>();
    for (Iterator<Repository> i = repositories.iterator(); i.hasNext();)
    {
      Repository repository = i.next();

      try
      {
        URI uri = new URI(repository.getURL());
        // A COMBINED repository yields two entries, one metadata and one artifact; METADATA or
        // ARTIFACT yields one; any other type yields none.
        boolean meta = (repository.getType() == RepositoryType.COMBINED) || (repository.getType() == RepositoryType.METADATA);
        boolean artifact = (repository.getType() == RepositoryType.COMBINED) || (repository.getType() == RepositoryType.ARTIFACT);
        if (meta)
        {
          entries.add(new RepositoryPreloaderEntry(true, uri, repository));
        }

        if (artifact)
        {
          entries.add(new RepositoryPreloaderEntry(false, uri, repository));
        }
      }
      catch (Exception ex)
      {
        // An unparsable URL is reported with its raw text, and the repository is marked as failed.
        addPreloadingError(repository.getURL(), repository, ex);
      }
    }

    perform(entries);
    // Leaves in the caller's list only the repositories that did not fail.
    repositories.removeAll(failed);    
  }
  
  @Override
  protected IProgressMonitor getMonitor()
  {
    return super.getMonitor();
  }

  @Override
  protected RepositoryPreloaderWorker createWorker(RepositoryPreloaderEntry key, int workerID, boolean secondary)
  {
    return new RepositoryPreloaderWorker(this, key, workerID, secondary);
  }

  void addPreloadingError(String url, Repository repository, Exception ex)
  {
    // The lock on resultStatus serializes concurrent error reports from workers, covering both the
    // failed queue and the status.
    synchronized (resultStatus)
    {
      if (repository != null)
      {
        failed.add(repository);
      }

      // Each failure is added with WARNING severity, so one bad repository does not turn the whole
      // result into an error.
      resultStatus.add(new Status(IStatus.WARNING, resultStatus.getPlugin(), NLS.bind("Error loading repository {0}", url), ex));
    }
  }

  @Override
  public void close()
  {
    // Closing only unregisters transient repositories; loaded ones that were already known stay
    // registered.
    removeTransientRepositores();
  }
}
