/*
 * Contract that BasicSetupTaskBuilder uses to choose an adapter by resource or resource type, and
 * to test whether a setup task provides a resource.
 */
package de.ixveza.eclipse.launcher.oomph.setup.builders.core;

import org.eclipse.oomph.setup.SetupTask;

@SuppressWarnings("restriction")
public interface ResourceProviderAdapter
{
  public boolean isProviderTask(SetupTask setupTask, Object resource);

  public boolean isProviderTask(SetupTask setupTask);

  public boolean isSupportedResource(Object object);

  public boolean isSupportedResourceType(Class<?> resourceType);
}
