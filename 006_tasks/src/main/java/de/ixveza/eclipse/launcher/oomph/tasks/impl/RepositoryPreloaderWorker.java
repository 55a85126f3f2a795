/*
 * Loads the one metadata or artifact repository named by its entry and feeds newly found locations
 * back to the owning RepositoryPreloader. perform chooses the metadata or artifact manager by the
 * entry's flag. processRepository loads or refreshes the repository, records the result and
 * transient state on the entry, and schedules each child of a composite. For metadata
 * repositories, processReferences then schedules every referenced repository. Errors other than
 * cancellation are reported through addPreloadingError, and the worker still returns OK.
 */
package de.ixveza.eclipse.launcher.oomph.tasks.impl;

import de.ixveza.eclipse.launcher.oomph.tasks.util.RepositoryManager;

import java.net.URI;
import java.util.Collection;
import java.util.Iterator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.repository.ICompositeRepository;
import org.eclipse.equinox.p2.repository.IRepository;
import org.eclipse.equinox.p2.repository.IRepositoryReference;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.oomph.p2.Repository;
import org.eclipse.oomph.util.WorkerPool;

class RepositoryPreloaderWorker extends WorkerPool.Worker<RepositoryPreloaderEntry, RepositoryPreloader>
{

  public RepositoryPreloaderWorker(RepositoryPreloader repositoryPreloader, RepositoryPreloaderEntry key, int id, boolean secondary)
  {
    // The worker's name includes the location being loaded.
    super("Preloading repository " + key.location, repositoryPreloader, key, id, secondary);
  }

  @Override
  protected IStatus perform(IProgressMonitor m)
  {
    // Checks both the pool and this worker's monitor, and stops before any work if either is
    // canceled.
    if (getWorkPool().isCanceled() || m.isCanceled())
    {
      return Status.CANCEL_STATUS;
    }

    // Loading reports progress to the pool's shared monitor rather than to the one passed in.
    IProgressMonitor monitor = getWorkPool().getMonitor();

    RepositoryPreloaderEntry task = getKey();

    boolean meta = task.meta;
    URI uri = task.location;
    Repository repository = task.repository;

    try
    {
      if (meta)
      {
        IMetadataRepository loadedRepository = processRepository(task, getWorkPool().metadataManager, monitor);
        // References are followed only for metadata repositories.
        processReferences(loadedRepository);
      }
      else
      {
          processRepository(task, getWorkPool().artifactManager, monitor);
      }
    }
    catch (OperationCanceledException ex)
    {
      // Cancellation is rethrown instead of being recorded as a loading error.
      throw ex;
    }
    catch (Exception ex)
    {
      // For child or referenced entries the Repository is null, so only a warning is added and
      // nothing goes into the failed queue.
      getWorkPool().addPreloadingError(uri.toString(), repository, ex);
    }
    
    return Status.OK_STATUS;
  }

  private void processReferences(IMetadataRepository loadedRepository)
  {
    Collection<IRepositoryReference> references = loadedRepository.getReferences();
    for (Iterator<IRepositoryReference> iterator = references.iterator(); iterator.hasNext();)
    {
      IRepositoryReference reference = iterator.next();
      // Reference types other than metadata or artifact are ignored; referenced entries carry no
      // Repository, so they turn transient unless the manager already knew them.
      int type = reference.getType();
      URI location = reference.getLocation();
      switch (type)
      {
        case IRepository.TYPE_METADATA:
        {
          getWorkPool().schedule(new RepositoryPreloaderEntry(true, location, null));
          break;
        }
        case IRepository.TYPE_ARTIFACT:
        {
          getWorkPool().schedule(new RepositoryPreloaderEntry(false, location, null));
        }
      }
    }
  }

  private <R extends IRepository<?>> R processRepository(RepositoryPreloaderEntry task, RepositoryManager<?, R, ?> manager, IProgressMonitor monitor)
      throws ProvisionException, OperationCanceledException
  {
    boolean meta = task.meta;
    URI uri = task.location;
    Repository repository = task.repository;
    
    R loadedRepository;
    // Checked before loading, because this value decides both whether to refresh and whether the
    // repository counts as transient.
    boolean isExisting = manager.contains(uri);
    if (getWorkPool().refresh && isExisting)
    {
      loadedRepository = manager.refreshRepository(uri, monitor);
    }
    else
    {
      loadedRepository = manager.loadRepository(uri, monitor);
    }

    // Example: a new child of a composite (not known, repository null) is transient, while an
    // input repository is never transient even if it is new.
    boolean isTransient = !isExisting && repository == null;
    task.setTransientRepository(isTransient);
    task.setLoadedRepository(loadedRepository);

    // A transient repository is disabled and flagged as a system repository.
    if (isTransient)
    {
      // Disable transient repositories and mark them as system repositories.
      //
      manager.setEnabled(uri, false);
      manager.setRepositoryProperty(uri, IRepository.PROP_SYSTEM, String.valueOf(true));
    }

    if (loadedRepository instanceof ICompositeRepository)
    {
      ICompositeRepository<?> composite = (ICompositeRepository<?>)loadedRepository;
      // Each child is scheduled with the parent's metadata or artifact flag and no Repository of
      // its own.
      for (URI childUri : composite.getChildren())
      {
        getWorkPool().schedule(new RepositoryPreloaderEntry(meta, childUri, null));
      }
    }

    return loadedRepository;
  }

}
