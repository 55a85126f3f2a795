/*
 * OSGi bundle activator that stores the bundle context and a static default instance on start, and
 * on stop cancels this bundle's jobs before clearing both. getLog and getBundleContext read the
 * stored context, so they rely on start having run.
 */
package de.ixveza.eclipse.launcher.oomph.core;

import de.ixveza.eclipse.launcher.oomph.util.JobUtil;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class ProfilesOomphCorePlugin implements BundleActivator
{
  public static final String            PLUGIN_ID  = "de.ixveza.eclipse.launcher.oomph.core";

  private static ProfilesOomphCorePlugin defaultInstance;

  private BundleContext                 bundleContext;

  public static ProfilesOomphCorePlugin getDefault()
  {
    return defaultInstance;
  }

  public ProfilesOomphCorePlugin()
  {
  }

  @Override
  public void start(final BundleContext context) throws Exception
  {
    this.bundleContext = context;

    defaultInstance = this;
  }

  @Override
  public void stop(final BundleContext context) throws Exception
  {
    // Runs before the instance and context are cleared, so both are still set while jobs are
    // cancelled.
    JobUtil.cancelJobs(context.getBundle(), 0L);

    defaultInstance = null;

    this.bundleContext = null;
  }

  public ILog getLog()
  {
    // The context is null before start and after stop, so calling this then fails.
    return Platform.getLog(this.bundleContext.getBundle());
  }

  public BundleContext getBundleContext()
  {
    return this.bundleContext;
  }
}
