/*
 * Callback that handles one workspace resource, returns a boolean and may throw.
 */
package de.ixveza.eclipse.launcher.oomph.setup.builders.core;

import org.eclipse.core.resources.IResource;

public interface ResourceHandler
{
  public boolean handleResource(IResource resource) throws Exception;
}
