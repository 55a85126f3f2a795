package de.ixveza.eclipse.launcher.oomph.setup.internal.builders;

import org.eclipse.emf.common.EMFPlugin;
import org.eclipse.emf.common.util.ResourceLocator;
import org.eclipse.oomph.util.OomphPlugin;
import org.osgi.framework.BundleContext;

/**
 * Basic plug-in class for activation and logging.
 */
public class SetupBuildersPlugin extends OomphPlugin {
	/**
	 * Shared instance; getPluginResourceLocator returns null until the bundle has created
	 * Implementation.
	 */
	public static final SetupBuildersPlugin INSTANCE = new SetupBuildersPlugin();

	private static Implementation plugin;

	public SetupBuildersPlugin() {
		super(new ResourceLocator[0]);
	}

	@Override
	public ResourceLocator getPluginResourceLocator() {
		return plugin;
	}

	/**
	 * The actual implementation of the Eclipse <b>Plugin</b>.
	 */
	public static class Implementation extends EMFPlugin.EclipsePlugin {
		/**
		 * Registers this instance as the plug-in implementation.
		 */
		public Implementation() {
			// Set when the platform creates the bundle's plug-in instance, which gives the shared
			// INSTANCE its resource locator.
			plugin = this;
		}

		@Override
		public void start(BundleContext context) throws Exception {
			super.start(context);
		}
	}
}
