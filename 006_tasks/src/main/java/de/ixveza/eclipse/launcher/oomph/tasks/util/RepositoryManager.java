/*
 * Lets callers work with p2 metadata and artifact repositories through one generic type. The base
 * class forwards the calls of IRepositoryManager to the wrapped manager, and the nested Metadata
 * and Artifact subclasses implement loadRepository and refreshRepository by calling their manager
 * typed as the specific interface. It holds no state beyond the manager and adds no checks,
 * caching or error handling.
 */
package de.ixveza.eclipse.launcher.oomph.tasks.util;

import java.net.URI;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.repository.IRepository;
import org.eclipse.equinox.p2.repository.IRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;

/**
 * One view over p2's metadata and artifact repository managers: the calls they share, plus load
 * and refresh, which p2 declares on each manager separately.
 *
 * @param <T> the repository content type
 * @param <R> the repository type
 * @param <M> the wrapped manager type
 */
public abstract class RepositoryManager<T, R extends IRepository<T>, M extends IRepositoryManager<T>>
{
  /**
   * Set once by the constructor; the type parameter M lets subclasses call methods that only the
   * specific manager interface declares.
   */
  protected final M manager;

  protected RepositoryManager(M manager)
  {
    this.manager = manager;
  }

  public boolean contains(URI location)
  {
    return manager.contains(location);
  }

  /**
   * Abstract because each manager interface declares its own load with its own return type; R
   * hands that type on to the caller.
   */
  public abstract R loadRepository(URI location, IProgressMonitor monitor) throws ProvisionException;

  public abstract R refreshRepository(URI location, IProgressMonitor monitor) throws ProvisionException;

  public void setEnabled(URI location, boolean enablement)
  {
    manager.setEnabled(location, enablement);
  }

  public void setRepositoryProperty(URI location, String key, String value)
  {
    manager.setRepositoryProperty(location, key, value);
  }

  /**
   * Passes on the manager's answer, false when the location was not known to it.
   */
  public boolean removeRepository(URI location)
  {
    return manager.removeRepository(location);
  }

  /**
   * Binds the type parameters to installable units, metadata repositories and the metadata
   * manager.
   */
  public static class Metadata extends RepositoryManager<IInstallableUnit, IMetadataRepository, IMetadataRepositoryManager>
  {
    public Metadata(IMetadataRepositoryManager manager)
    {
      super(manager);
    }

    @Override
    public IMetadataRepository loadRepository(URI location, IProgressMonitor monitor) throws ProvisionException
    {
      return manager.loadRepository(location, monitor);
    }

    @Override
    public IMetadataRepository refreshRepository(URI location, IProgressMonitor monitor) throws ProvisionException
    {
      return manager.refreshRepository(location, monitor);
    }
  }

  /**
   * Binds the type parameters to artifact keys, artifact repositories and the artifact manager.
   */
  public static class Artifact extends RepositoryManager<IArtifactKey, IArtifactRepository, IArtifactRepositoryManager>
  {
    public Artifact(IArtifactRepositoryManager manager)
    {
      super(manager);
    }

    @Override
    public IArtifactRepository loadRepository(URI location, IProgressMonitor monitor) throws ProvisionException
    {
      return manager.loadRepository(location, monitor);
    }

    @Override
    public IArtifactRepository refreshRepository(URI location, IProgressMonitor monitor) throws ProvisionException
    {
      return manager.refreshRepository(location, monitor);
    }
  }
}
