package de.ixveza.eclipse.launcher.oomph.tasks.impl;

import java.net.URI;

import org.eclipse.equinox.p2.repository.IRepository;
import org.eclipse.oomph.p2.Repository;

/**
 * One repository to preload: its kind (metadata or artifact) and location, the configured
 * Repository it came from (null for discovered children and references), and what its load
 * produced. Entries are equal when kind and location are equal.
 */
class RepositoryPreloaderEntry
{
  final boolean meta;

  final URI location;

  final Repository repository;

  private volatile IRepository<?> loadedRepository;

  private volatile boolean transientRepository;

  RepositoryPreloaderEntry(boolean meta, URI location, Repository repository)
  {
    this.meta = meta;
    this.location = location;
    this.repository = repository;
  }

  public IRepository<?> getLoadedRepository()
  {
    return loadedRepository;
  }

  public void setLoadedRepository(IRepository<?> loadedRepository)
  {
    this.loadedRepository = loadedRepository;
  }

  public boolean isTransientRepository()
  {
    return transientRepository;
  }

  public void setTransientRepository(boolean transientRepository)
  {
    this.transientRepository = transientRepository;
  }

  @Override
  public int hashCode()
  {
    return 31 * Boolean.hashCode(meta) + location.hashCode();
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }

    if (!(obj instanceof RepositoryPreloaderEntry))
    {
      return false;
    }

    RepositoryPreloaderEntry other = (RepositoryPreloaderEntry)obj;
    return meta == other.meta && location.equals(other.location);
  }
}
