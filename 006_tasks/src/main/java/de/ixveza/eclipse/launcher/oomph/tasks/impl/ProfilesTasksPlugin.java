package de.ixveza.eclipse.launcher.oomph.tasks.impl;

import de.ixveza.eclipse.launcher.oomph.util.DebugHelper;

import org.eclipse.emf.common.EMFPlugin;
import org.eclipse.emf.common.util.ResourceLocator;
import org.eclipse.oomph.util.OomphPlugin;
import org.osgi.framework.BundleContext;

/**
 * The <b>Plugin</b> for the model.
 */
public class ProfilesTasksPlugin extends OomphPlugin
{
  /** The singleton instance of Plugin. */
  public static final ProfilesTasksPlugin INSTANCE = new ProfilesTasksPlugin();

  /**
   * Debug option paths for p2 tracing; the paths under /trace/p2/events split event tracing by
   * kind.
   */
  public static final String TRACE_P2_PERFORMANCE = "/trace/p2/performance"; //$NON-NLS-1$

  public static final String TRACE_P2_OOMPH_CACHE = "/trace/p2/oomphCache"; //$NON-NLS-1$

  public static final String TRACE_P2_EVENTS = "/trace/p2/events"; //$NON-NLS-1$

  public static final String TRACE_P2_EVENTS_OTHER = "/trace/p2/events/other"; //$NON-NLS-1$

  public static final String TRACE_P2_EVENTS_REPOSITORY = "/trace/p2/events/repository"; //$NON-NLS-1$

  public static final String TRACE_P2_EVENTS_DOWNLOAD_PROGRESS = "/trace/p2/events/downloadProgress"; //$NON-NLS-1$

  public static final String TRACE_P2_EVENTS_DOWNLOAD = "/trace/p2/events/download"; //$NON-NLS-1$

  /**
   * Creates the singleton instance.
   */
  public ProfilesTasksPlugin()
  {
    // An empty delegate array means resources resolve only through this plugin.
    super(new ResourceLocator [] {});
  }

  /**
   * Returns the resource locator of the running Eclipse plugin.
   * @see org.eclipse.emf.common.EMFPlugin#getPluginResourceLocator()
   */
  @Override
  public ResourceLocator getPluginResourceLocator()
  {
    // This stays null until OSGi constructs Implementation, so it is null when running outside a
    // platform.
    return plugin;
  }

  /**
   * NO_DEBUG stands in before start and after stop, so debug() never returns null.
   */
  private static DebugHelper.Dynamic debug = DebugHelper.NO_DEBUG;

  public DebugHelper.Dynamic debug()
  {
    return debug;
  }

  /**
   * The singleton instance of the plugin.
   */
  private static Implementation plugin;

  /**
   * The actual implementation of the Eclipse <b>Plugin</b>.
   */
  public static class Implementation extends EMFPlugin.EclipsePlugin
  {
    /**
     * Creates an instance.
     */
    public Implementation()
    {
      super();

      // Remember the static instance.
      //
      plugin = this;
    }
    
    @Override
    public void start(BundleContext context) throws Exception
    {
      super.start(context);
      // Replaced only after super.start, once the bundle's symbolic name is available.
      debug = DebugHelper.get(getSymbolicName());
      debug.open(context);
    }
    
    @Override
    public void stop(BundleContext context) throws Exception
    {
      // Closed before super.stop, then reset so calls after stop get NO_DEBUG.
      debug.close();
      debug = DebugHelper.NO_DEBUG;
      super.stop(context);
    }    
  }

}
